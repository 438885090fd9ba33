package com.torravel.headswap.aa

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Потолок битрейта по размеру ключевых кадров:
 *
 * - кадр больше [limitBytes]: потолок сразу падает в [downFactor] раз, но не ниже [minBps];
 * - [calmCount] кадров подряд меньше [calmBytes]: потолок растёт в [upFactor] раз.
 *
 * Вниз — сразу, вверх — только после серии спокойных кадров. Потолок никогда не выше [maxBps],
 * с которого он стартует.
 */
class IdrBitrateCeiling(
    private val maxBps: Int,
    private val minBps: Int = MIN_BPS,
    private val limitBytes: Int = LIMIT_BYTES,
    private val calmBytes: Int = CALM_BYTES,
    private val calmCount: Int = CALM_COUNT,
    private val downFactor: Double = DOWN_FACTOR,
    private val upFactor: Double = UP_FACTOR,
) {
    /**
     * Counts calm key frames in a row. Any big or middle-sized frame resets it, so a rise always
     * needs a fresh full series.
     */
    private var calm = 0

    /** Текущий потолок, бит/с. */
    @Volatile
    var current: Int = maxBps
        private set

    /** Сколько больших кадров подряд пришло, когда потолок уже на минимуме. */
    var stuckAtFloor = 0
        private set

    /** Возвращает новый потолок, если он изменился, иначе null. */
    @Synchronized
    fun onKeyFrame(size: Int): Int? {
        if (size > limitBytes) {
            calm = 0
            // Example: 4_000_000 * 0.7 = 2_800_000. The result never goes below minBps.
            val next = max(minBps, (current * downFactor).roundToInt())
            // This happens only when the ceiling already sits at minBps. For example, with current
            // 1_000_000, max(1_000_000, 700_000) leaves it unchanged.
            if (next >= current) {
                stuckAtFloor++
                return null
            }
            stuckAtFloor = 0
            current = next
            return current
        }
        // Any frame within the limit ends the run of big frames at the floor.
        stuckAtFloor = 0
        if (size >= calmBytes) { calm = 0; return null }
        if (++calm < calmCount) return null
        calm = 0
        // The calm series is used up even when no rise is possible.
        if (current >= maxBps) return null
        // The current + 1 keeps a rise from rounding to zero growth. Example: 4_000_000 * 1.15 =
        // 4_600_000, capped at maxBps.
        current = min(maxBps, max(current + 1, (current * upFactor).roundToInt()))
        return current
    }

    companion object {
        const val LIMIT_BYTES = 300 * 1024   // выше — снижаем потолок
        const val CALM_BYTES = 150 * 1024    // ниже [CALM_COUNT] раз подряд — поднимаем
        const val CALM_COUNT = 5
        const val DOWN_FACTOR = 0.7
        const val UP_FACTOR = 1.15
        const val MIN_BPS = 1_000_000
    }
}
