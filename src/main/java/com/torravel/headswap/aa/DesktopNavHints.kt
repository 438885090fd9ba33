package com.torravel.headswap.aa

object DesktopNavHints {
    /** Текущий получатель навигационных метаданных для рабочего стола. */
    @Volatile var target: AaMetaSink? = null
}
