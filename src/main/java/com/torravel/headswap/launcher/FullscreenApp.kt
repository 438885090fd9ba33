package com.torravel.headswap.launcher

/** Приложения, для которых отслеживается полноэкранный режим. */
object FullscreenApp {
    const val YOUTUBE = "com.google.android.youtube"

    /** Пакеты, для которых применяется эвристика. */
    private val PACKAGES = setOf(
        "com.google.android.youtube",
    )

    /** Интервал опроса, мс. */
    const val POLL_MS = 500L

    /** Сколько опросов подряд нужно для скрытия. */
    const val HIDE_AFTER = 2

    /** Сколько ждать после смены размера, прежде чем снова показать, мс. */
    const val SETTLE_MS = 1500L

    fun watched(pkg: String?): Boolean = pkg in PACKAGES

    /** Решает по результатам опроса, скрыто ли сейчас. */
    class Tracker {
        var hidden = false
            private set

        private var yes = 0
        /**
         * Half of Long.MIN_VALUE keeps now - resizedAt from overflowing, and the first unhide
         * passes the settle check.
         */
        private var resizedAt = Long.MIN_VALUE / 2

        /**
         * resizedAt is kept, so a recent resize still delays unhiding.
         */
        fun reset() {
            hidden = false
            yes = 0
        }

        /** Запоминает время смены размера. */
        fun resized(now: Long) {
            resizedAt = now
        }

        /** Возвращает, скрыто ли после ответа опроса. */
        fun update(state: Int, now: Long): Boolean {
            if (state == 1) {
                yes += 1
                // With HIDE_AFTER = 2 and POLL_MS = 500, hiding needs about 1 s of state 1.
                if (yes >= HIDE_AFTER) hidden = true
            } else {
                yes = 0
                // Unhides only 1500 ms after the last resize; sooner, hidden stays as is.
                if (now - resizedAt >= SETTLE_MS) hidden = false
            }
            return hidden
        }
    }
}
