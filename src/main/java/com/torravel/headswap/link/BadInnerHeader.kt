package com.torravel.headswap.link

import java.io.IOException

/**
 * Некорректный inner-заголовок от dongle.
 * Длина или тип/канал не проходят базовую валидацию -> битый поток.
 *
 * @param msg русское описание (длина/тип/канал + hex заголовка) для диагностики.
 */
class BadInnerHeader(msg: String) : IOException(msg)
