package com.torravel.headswap.link

/**
 * Порты tcp6: по серверному сокету на канал плюс отдельный data-порт.
 */
object Tcp6Ports {

    /** Ключ — номер канала, значение — порт. */
    val DEFAULT: Map<Int, Int> = linkedMapOf(
        1 to 7240,
        2 to 8240,
        3 to 9240,
        4 to 9241,
        5 to 9242,
        6 to 9340,
    )

    /** Порт data-канала, он не входит в [DEFAULT]. */
    const val DATA = 9440
}
