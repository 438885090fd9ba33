package com.torravel.headswap.aa

/**
 * Логика «держать музыку на паузе, пока голосовой ассистент слушает/говорит».
 * Вся логика — чистая: каждый вход принимает текущее время, планировщика нет.
 *
 * Удержание снимается после [tailMs] тишины после речи, либо после [noSpeechMs],
 * если речи не было, но не позже [maxMs] от начала удержания.
 */
class AssistantMusicHold(
    private val tailMs: Long = TAIL_MS,
    private val noSpeechMs: Long = NO_SPEECH_MS,
    private val maxMs: Long = MAX_MS,
) {
    /** Держим ли сейчас музыку на паузе. */
    var held = false
        private set

    private var heldSince = 0L
    private var micOpen = false
    private var quietSince = 0L
    private var speaking = false
    private var spoke = false

    /**
     * Голосовая команда открыла микрофон. Если удержания ещё нет, звук идёт
     * через BT и медиа играет — начинает удержание. Возвращает `true`, когда
     * медиа надо поставить на паузу.
     */
    fun micOpened(btAudio: Boolean, playing: Boolean, now: Long): Boolean {
        micOpen = true
        spoke = false
        return if (!held && btAudio && playing) {
            held = true; heldSince = now; true
        } else {
            false
        }
    }

    /**
     * Началась голосовая подсказка навигации: при тех же условиях, что и
     * [micOpened], начинает удержание и считает, что речь уже идёт.
     * Возвращает `true`, когда медиа надо поставить на паузу.
     */
    fun navStarted(btAudio: Boolean, playing: Boolean, now: Long): Boolean {
        if (!held && btAudio && playing) {
            held = true; heldSince = now
            micOpen = false; speaking = true; spoke = true
            return true
        }
        return false
    }

    /** Голосовая команда закрыла микрофон → включить отсчёт тишины. */
    fun micClosed(now: Long) {
        if (!micOpen) return // уже закрыт
        micOpen = false; quietSince = now
    }

    /** Ассистент начал или перестал говорить; конец речи запускает отсчёт тишины. */
    fun speech(active: Boolean, now: Long) {
        if (active) {
            speaking = true; spoke = true
        } else if (speaking) {
            speaking = false; quietSince = now
        }
    }

    /** Плеер заиграл → снимаем удержание. Возвращает `true`
     * ровно раз на удержание.
     */
    fun playerStarted(): Boolean {
        if (!held) return false
        held = false; return true
    }

    /**
     * Через сколько мс отпустить музыку; `null`, если удержания нет.
     * Если срок уже наступил — снимает удержание и возвращает 0.
     */
    fun resumeInMs(now: Long): Long? {
        if (!held) return null
        var due = heldSince + maxMs
        if (!micOpen && !speaking) {
            due = minOf(quietSince + if (spoke) tailMs else noSpeechMs, due)
        }
        if (due > now) return due - now
        held = false
        return 0L
    }

    companion object {
        /** Отпускание после N мс тишины после речи. */
        const val TAIL_MS: Long = 1_500

        /** Отпускать, если ассистент так и не начал говорить (подстраховка). */
        const val NO_SPEECH_MS: Long = 8_000

        /** Абсолютный потолок удержания. */
        const val MAX_MS: Long = 60_000
    }
}
