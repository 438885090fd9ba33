package com.torravel.headswap.aa

    /**
     * Узкий контракт к головному устройству: ввод, видео и микрофон.
     */
    interface AaPeer {
        /** Запрос видеофокуса; по умолчанию ничего не делает. */
        fun sendVideoFocusNative() {}

        /** Одиночное касание: обёртка над [sendTouch] с одной точкой (id = 0). */
        fun sendTouch(action: Int, x: Int, y: Int) =
            sendTouch(action, 0, listOf(TouchPoint(id = 0, x = x, y = y)))

        /** Запрос следующего ключевого кадра видео. */
        fun requestKeyFrame()

        /**
         * Поворот колеса: к плюсу — следующий, к минусу — предыдущий.
         */
        fun sendRotary(delta: Int) {}

        /**
         * Касание с набором точек; [actionIndex] — индекс точки, к которой относится [action].
         */
        fun sendTouch(action: Int, actionIndex: Int, points: List<TouchPoint>)

        /**
         * Поток микрофона телефон→головное устройство. [pcm] — PCM-данные,
         * [capturedAtUs] — момент захвата.
         */
        fun sendMicPcm(pcm: ByteArray, capturedAtUs: Long) {}

        /**
         * Нажатие аппаратной кнопки.
         */
        fun sendKey(keycode: Int) {}

        /** Night mode of the head unit's theme. */
        fun sendNightMode(night: Boolean) {}
    }
