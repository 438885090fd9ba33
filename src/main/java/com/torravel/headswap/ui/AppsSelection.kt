package com.torravel.headswap.ui

/** Выбор приложений: установленные пакеты и рекомендуемые [HuApp]. */
class AppsSelection(val installed: List<String>, val recommended: List<HuApp>)
