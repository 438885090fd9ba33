package com.torravel.headswap.aa

/** Возможность сеанса «показать рабочий стол». */
fun interface DesktopNavigation {
    /** `false`, если рабочий стол не показан. */
    fun showDesktop(): Boolean
}
