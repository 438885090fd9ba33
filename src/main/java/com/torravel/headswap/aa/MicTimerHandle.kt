package com.torravel.headswap.aa

/** Handle of a scheduled task; [cancel] stops it if it has not run yet. */
fun interface MicTimerHandle {
    fun cancel()
}
