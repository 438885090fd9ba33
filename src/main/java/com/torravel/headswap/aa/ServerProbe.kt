/*
 * Declares a single server probe returning a ProbeResult.
 */
package com.torravel.headswap.aa

interface ServerProbe {

    fun probeOnce(): ProbeResult
}
