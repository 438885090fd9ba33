/*
 * Decides from completed channel writes whether video is reaching the peer. start arms tracking,
 * and a non-empty VIDEO_DATA write records a delivery time. isFlowing is true while that time is
 * at most FRESHNESS_MS old. close is permanent, while pause only clears tracking until the next
 * start.
 */
package com.torravel.headswap.dex

import com.torravel.headswap.Ch
import com.torravel.headswap.Msg

internal class DesktopVideoDelivery {
    private var startedAt: Long? = null
    private var completedAt: Long? = null
    private var lastVideoTraffic: Long? = null
    private var closed = false

    @Synchronized
    fun start(nowMs: Long) {
        if (closed) return
        startedAt = nowMs
        completedAt = null
        lastVideoTraffic = null
    }

    @Synchronized
    fun pause() {
        startedAt = null
        completedAt = null
        lastVideoTraffic = null
    }

    @Synchronized
    fun close() {
        closed = true
        pause()
    }

    @Synchronized
    fun writeCompleted(channel: Int, type: Int, payloadBytes: Int, nowMs: Long) {
        val started = startedAt ?: return
        val previous = lastVideoTraffic ?: started
        // Writes timed before the start or the last video traffic are dropped. A heartbeat counts
        // as traffic only after data and raises that bound, but it never refreshes isFlowing.
        if (closed || channel != Ch.VIDEO || nowMs < previous) return
        when (type) {
            Msg.VIDEO_DATA -> if (payloadBytes > 0) {
                completedAt = nowMs
                lastVideoTraffic = nowMs
            }
            Msg.VIDEO_HEARTBEAT -> if (completedAt != null) lastVideoTraffic = nowMs
        }
    }

    @Synchronized
    fun isFlowing(nowMs: Long): Boolean {
        val last = completedAt ?: return false
        return !closed && startedAt != null && nowMs >= last && nowMs - last <= FRESHNESS_MS
    }

    companion object {
        const val FRESHNESS_MS = 3_000L
    }
}
