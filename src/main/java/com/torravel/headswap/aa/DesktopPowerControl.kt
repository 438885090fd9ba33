package com.torravel.headswap.aa

/** Управление питанием дисплея телефона. */
interface DesktopPowerControl {
    /** Гасит ([off] = true) или включает экран телефона; `false`, если это не удалось. */
    fun setPhoneScreenOff(off: Boolean): Boolean
}
