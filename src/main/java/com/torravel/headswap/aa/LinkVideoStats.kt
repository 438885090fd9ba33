package com.torravel.headswap.aa

/** Video queue of the link to the head unit: how far it lags and how many frames wait. */
data class LinkVideoStats(val backlogMs: Long, val queueFrames: Int)
