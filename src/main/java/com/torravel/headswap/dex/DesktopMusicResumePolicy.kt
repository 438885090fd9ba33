/*
 * Tracks one user-initiated pause of a player session so it can later be resumed only if nothing
 * about that session changed. pause() opens a request for a PLAYING session with a known item.
 * observe() is fed each new snapshot and either records the PAUSED acknowledgement, refines its
 * position, or drops the request through reject(), which reports a reason to onRejected.
 * takeResume() runs observe() once more and hands back the session token a single time, once the
 * pause is acknowledged and the caller is ready. All methods share the single pending field, so a
 * new pause() or cancel() discards any earlier request.
 */
package com.torravel.headswap.dex

import kotlin.math.abs

/**
 * onRejected receives a reason string only when reject() drops the request; cancel() alone never
 * calls it.
 */
class DesktopMusicResumePolicy(private val onRejected: (String) -> Unit = {}) {

    enum class State { PLAYING, PAUSED, OTHER }

    // A position below zero counts as unknown in observe().
    data class Playback(val token: Any, val item: String?, val state: State, val position: Long)

    private data class Pending(
        val before: Playback,
        val requestedAt: Long,
        var acknowledgement: Playback? = null,
        var selectionCallbackSeen: Boolean = false
    )

    private var pending: Pending? = null

    val hasPending: Boolean get() = pending != null

    /** Задержка до ближайшего дедлайна заявки (не меньше 1 мс); null, если заявки нет. */
    fun nextDeadlineDelay(now: Long): Long? = pending?.let { old ->
        val deadline = old.requestedAt + if (old.acknowledgement == null) PAUSE_ACK_MS else MAX_PENDING_MS
        (deadline - now + 1L).coerceAtLeast(1L)
    }

    /**
     * Возвращает true только для сессии, которую пользователь явно вывел из PLAYING.
     * Чужие паузы не наследуются как наше намерение возобновить воспроизведение.
     */
    fun pause(playback: Playback, now: Long): Boolean {
        // The old request is dropped silently, even when this call then returns false.
        cancel()
        if (playback.state != State.PLAYING) return false
        // A PLAYING session without an item still returns true but leaves nothing to resume.
        if (playback.item != null) pending = Pending(playback, now)
        return true
    }

    /** true, когда плеер подтвердил PAUSE для текущей заявки. */
    val acknowledged: Boolean get() = pending?.acknowledgement != null

    /**
     * Первое событие выбора сверяется с текущим выбранным плеером, все последующие —
     * с доставленным значением.
     */
    fun acceptsSelectionEvent(delivered: Any?, readCurrent: () -> Any?): Boolean {
        val old = pending ?: return false
        // After the first event, only the delivered value is compared; readCurrent is not called
        // again.
        if (old.selectionCallbackSeen) return delivered == old.before.token
        old.selectionCallbackSeen = true
        return readCurrent() == old.before.token
    }

    fun observe(playback: Playback?, selected: Any?, anotherPlaying: Boolean, now: Long) {
        val old = pending ?: return
        // A clock earlier than requestedAt also counts as expired, as does anything past 24 hours.
        if (now < old.requestedAt || now - old.requestedAt > MAX_PENDING_MS) {
            reject("resume expired"); return
        }
        if (playback == null) {
            reject("player session unavailable"); return
        }
        if (playback.token != old.before.token) {
            reject("player session replaced"); return
        }
        if (anotherPlaying) {
            reject("another session is playing"); return
        }
        if (selected != playback.token) {
            reject("selected player changed"); return
        }
        if (playback.item != old.before.item) {
            reject("item changed"); return
        }
        val ack = old.acknowledgement
        if (ack == null) {
            // For a request made at 0, a still-PLAYING snapshot at 3_000 keeps waiting, but one at
            // 3_001 is rejected.
            if (now - old.requestedAt > PAUSE_ACK_MS) {
                reject("PAUSE acknowledgement timed out"); return
            }
            when (playback.state) {
                State.PLAYING -> Unit
                State.PAUSED -> old.acknowledgement = playback
                State.OTHER -> reject("player stopped before PAUSE acknowledgement")
            }
            return
        }
        if (playback.state != State.PAUSED) {
            reject("player left PAUSED state"); return
        }
        // Подтверждение без позиции заменяется первым кадром с позицией; сдвиг позиции
        // после этого отклоняется.
        if (ack.position < 0 && playback.position >= 0) {
            // For an acknowledgement at 60_000, a later 61_200 differs by 1_200 and is rejected,
            // while 60_900 is kept; an unknown current position is ignored.
            old.acknowledgement = playback
        } else if (ack.position >= 0 && playback.position >= 0 &&
            abs(ack.position - playback.position) > POSITION_TOLERANCE_MS
        ) {
            reject("paused position changed")
        }
    }

    /** Один раз возвращает токен сессии для возобновления, когда заявка подтверждена и ready. */
    fun takeResume(
        ready: Boolean,
        playback: Playback?,
        selected: Any?,
        anotherPlaying: Boolean,
        now: Long
    ): Any? {
        // observe() may clear pending, so it is read only afterwards.
        observe(playback, selected, anotherPlaying, now)
        val old = pending ?: return null
        return if (ready && old.acknowledgement != null) {
            // Clearing before returning makes the token come out once.
            cancel()
            old.before.token
        } else {
            null
        }
    }

    fun cancel() { pending = null }

    private fun reject(reason: String) {
        cancel()
        onRejected(reason)
    }

    companion object {
        const val MAX_PENDING_MS = 24L * 60L * 60_000L
        const val POSITION_TOLERANCE_MS = 1_000L
        const val PAUSE_ACK_MS = 3_000L
    }
}
