package com.torravel.headswap.aa

/** One queued outbound frame (channel id + type + payload). */
class AapOut(val chan: Int, val type: Int, val payload: ByteArray)
