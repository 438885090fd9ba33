/*
 * Shared current equalizer settings; volatile, so a replaced value is seen across threads.
 */
package com.torravel.headswap.aa

object EqLive {
    @Volatile
    var settings: EqSettings = EqSettings()
}
