package com.torravel.headswap.aa

/**
 * Лесенка NORMAL→WARM→HOT по термальному статусу и headroom: потолок fps и
 * доля битрейта. ВВЕРХ — сразу; ВНИЗ (остыли) — только на ступень и не чаще
 * раза в [relaxMs].
 *
 * Пороги: статус [STATUS_MODERATE]=WARM, [STATUS_SEVERE]=HOT; headroom ≥
 * [WARM_HEADROOM] тоже даёт WARM.
 */
class ThermalThrottle(private val relaxMs: Long = RELAX_MS) {
    @Volatile
    var level = ThermalLevel.NORMAL
        private set

    /** Суммарное время на уровне выше NORMAL. */
    var throttledMs = 0L
        private set
    private var lastMs = NEVER

    /** Максимальный уровень за всю сессию. */
    var maxLevel = ThermalLevel.NORMAL
        private set

    /** С какого момента непрерывно держится заниженный уровень (для cooldown);
     *  NEVER = только что не ниже. */
    private var lowerSinceMs = NEVER

    /** Маппинг статуса и headroom в уровень. */
    fun levelFor(status: Int, headroom: Float): ThermalLevel = when {
        // Any status above severe is also HOT. Status 1 falls through to the headroom check.
        status >= STATUS_SEVERE -> ThermalLevel.HOT
        status == STATUS_MODERATE -> ThermalLevel.WARM
        !headroom.isNaN() && headroom >= WARM_HEADROOM -> ThermalLevel.WARM
        else -> ThermalLevel.NORMAL
    }

    /** null — уровень не сменился. */
    fun update(nowMs: Long, status: Int, headroom: Float): ThermalLevel? {
        // Time since the previous call counts only while above NORMAL. The first call adds
        // nothing, and a backwards clock adds 0.
        if (lastMs != NEVER && level != ThermalLevel.NORMAL) throttledMs += (nowMs - lastMs).coerceAtLeast(0)
        lastMs = nowMs
        val want = levelFor(status, headroom)
        if (want > level) {                  // вверх — моментально
            level = want
            lowerSinceMs = NEVER
            if (want > maxLevel) maxLevel = want
            return level
        }
        if (want == level) {
            lowerSinceMs = NEVER
            return null
        }
        if (lowerSinceMs == NEVER) lowerSinceMs = nowMs
        // Example with relaxMs 60000, going from HOT to want NORMAL: HOT→WARM happens after 60 s
        // and WARM→NORMAL after another 60 s.
        if (nowMs - lowerSinceMs < relaxMs) return null
        level = ThermalLevel.entries[level.ordinal - 1]     // ровно на ступень вниз
        // дошли до want — отсчёт сброшен; иначе следующий шаг вниз только
        // после ещё одного полного relaxMs.
        lowerSinceMs = if (want >= level) NEVER else nowMs
        return level
    }

    fun capFps(fps: Int): Int = level.fpsCap?.let { minOf(fps, it) } ?: fps
    /**
     * The result is truncated toward zero. Example: 8_000_000 at WARM gives 6_000_000.
     */
    fun capBitrate(ceilingBps: Int): Int = (ceilingBps * level.bitrateFraction).toInt()

    companion object {
        const val RELAX_MS = 60_000L
        const val STATUS_MODERATE = 2      // PowerManager.THERMAL_STATUS_MODERATE
        const val STATUS_SEVERE = 3        // PowerManager.THERMAL_STATUS_SEVERE
        const val WARM_HEADROOM = 0.85f
        private const val NEVER = Long.MIN_VALUE
    }
}
