package com.torravel.headswap.carapp

/** The click action of a car-screen control. */
fun interface CarClick {
    /**
     * A fun interface, so a plain lambda can serve as a CarClick.
     */
    fun send()
}
