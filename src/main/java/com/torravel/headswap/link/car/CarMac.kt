package com.torravel.headswap.link.car

/** Bluetooth MAC comparison: case-insensitive, and a missing address matches nothing. */
object CarMac {
    fun same(a: String?, b: String?): Boolean =
        !a.isNullOrBlank() && !b.isNullOrBlank() && a.trim().equals(b.trim(), ignoreCase = true)
}
