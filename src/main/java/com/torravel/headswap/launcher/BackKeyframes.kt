package com.torravel.headswap.launcher

/**
 * Ключевые кадры анимации «назад»:
 *  • до p = 0.4 — наклон к -14°;
 *  • до p = 0.41 — +14°;
 *  • дальше — возврат 14° → 0°.
 * Параметр p ∈ 0..1 — прогресс анимации.
 * Без Android — чистая математика.
 */
object BackKeyframes {
    /**
     * → (наклон в градусах, доля перехода).
     */
    fun at(p: Float): Pair<Float, Float> = when {
        // Progress at or past 1 snaps to rest: no tilt, full fraction.
        p >= 1f -> 0f to 1f
        p <= 0.4f -> {
            // к -14°, доля убывает от 1 к 0
            val t = PressEasing.IN_OUT.transform(p / 0.4f)
            -14f * t to 1f - t
        }
        // Between 0.4 and 0.41 the tilt jumps from -14° to +14° in one step, with fraction 0.
        p < 0.41f -> 14f to 0f
        else -> {
            // 14° → 0°, доля растёт от 0 к 1
            val t = PressEasing.IN_OUT.transform((p - 0.41f) / 0.59f)
            14f * (1f - t) to t
        }
    }
}
