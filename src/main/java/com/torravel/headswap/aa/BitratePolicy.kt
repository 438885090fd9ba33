package com.torravel.headswap.aa

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Адаптивный битрейт для отправки видео на головное устройство.
 *
 * Стартуем ниже потолка ([BitrateProfile.startFraction]) и повышаемся только после чистого хода.
 * Решение принимается по сглаженной очереди (backlog), а не по самому рейту.
 *
 * Профиль ([BitrateProfile.USB]/[BitrateProfile.WIFI]) задаёт, КАК маневрировать:
 * - ВВЕРХ — очередь [BitrateProfile.upWaitMs] ниже [UP_BACKLOG_MS], ×[BitrateProfile.upFactor].
 * - ВНИЗ — сглаженный backlog > [DOWN_BACKLOG_MS], не чаще раза в [DOWN_INTERVAL_MS]: не выше
 *   ×[DOWN_FACTOR] от дренажа и ×[BitrateProfile.downStep] от текущего, но не ниже [floorBps].
 */
class BitratePolicy(
    val ceilingBps: Int,
    floorBps: Int = FLOOR_BPS,
    val profile: BitrateProfile = BitrateProfile.USB,
) {
    /** Нижний предел итогового битрейта, не выше потолка. */
    val floorBps: Int = min(floorBps, ceilingBps)

    /** Стартовый битрейт: [BitrateProfile.startFraction] × потолок, но не ниже [floorBps]. */
    val startBps: Int = max(this.floorBps, (ceilingBps * profile.startFraction).toInt())

    /** Текущий битрейт кодера, бит/с. */
    @Volatile
    var current: Int = startBps
        private set

    /** Причина последнего решения (для лога). */
    var lastReason: String = ""
        private set

    /** Минимум, до которого реально доходили за сессию (для итогового лога). */
    var minBps: Int = startBps
        private set

    /** Сглаженный backlog, мс. */
    var smoothedMs: Double = 0.0
        private set

    /** Счётчики решений: downs — снижения, ups — повышения. */
    var downs: Int = 0
        private set
    var ups: Int = 0
        private set

    /**
     * NEVER is Long.MIN_VALUE, so subtracting it from nowMs would overflow. Every difference is
     * taken only after a NEVER check or after the field has been set.
     */
    private var lastSampleMs: Long = NEVER
    private var lastDownMs: Long = NEVER
    /** Когда backlog ушёл ниже [UP_BACKLOG_MS] и с тех пор не поднимался выше. */
    private var calmSinceMs: Long = NEVER
    /** До какого момента запрещено повышение. */
    private var upNotBeforeMs: Long = NEVER
    /** Начало периода без снижений. */
    private var cleanSinceMs: Long = NEVER

    /**
     * Один тик. [backlogMs] — сырая оценка очереди, мс (сглаживается здесь),
     * [drainBytesPerSec] — дренаж, байт/с, [nowMs] — «сейчас». Возвращает новый целевой битрейт или
     * `null`, если менять нечего. [current] / счётчики / [smoothedMs] обновляются внутри —
     * вызывайте строго раз на тик.
     */
    fun update(nowMs: Long, backlogMs: Double, drainBytesPerSec: Double): Int? {
        // Сглаживаем вход (экспоненциально, τ=[TAU_MS]).
        val last = lastSampleMs
        // The first sample seeds the average directly, so smoothing does not ramp up from 0 and
        // the first ticks are not read as a calm queue.
        smoothedMs = if (last == NEVER) backlogMs
        else {
            // If the clock goes backwards, dt is clamped to 0 and the average stays put. With dt =
            // 1000 ms the weight is 1 − e^−1 ≈ 0.63, so smoothed 0 and raw 500 give about 316.
            val dt = max(nowMs - last, 0L)
            smoothedMs + (backlogMs - smoothedMs) * (1.0 - exp(-dt / TAU_MS))
        }
        lastSampleMs = nowMs

        // Отметки: с какого момента всё чисто и сколько backlog ниже [UP_BACKLOG_MS].
        if (cleanSinceMs == NEVER) cleanSinceMs = nowMs
        // Calm must be unbroken: any smoothed value at or above UP_BACKLOG_MS restarts the
        // upWaitMs wait.
        if (smoothedMs < UP_BACKLOG_MS) {
            if (calmSinceMs == NEVER) calmSinceMs = nowMs
        } else {
            calmSinceMs = NEVER
        }

        // Без дренажа снижаем, только если профиль это разрешает (см. [BitrateProfile.downWithoutDrain]).
        val canDown = drainBytesPerSec > 0.0 || profile.downWithoutDrain
        if (smoothedMs > DOWN_BACKLOG_MS && canDown &&
            (lastDownMs == NEVER || nowMs - lastDownMs >= DOWN_INTERVAL_MS)
        ) {
            var target = current
            // Не выше [DOWN_FACTOR] × дренаж (в бит/с).
            if (drainBytesPerSec > 0.0) {
                // For example, a drain of 512,000 B/s gives 8 × 512,000 × 0.8 = 3,276,800 bps.
                target = min(target, (8.0 * drainBytesPerSec * DOWN_FACTOR).toInt())
            }
            // Шаг вниз профиля: ×[BitrateProfile.downStep] от текущего; при downStep = 1 не применяется.
            if (profile.downStep < 1.0) {
                // With WIFI at 6,000,000 bps, one step gives 4,200,000.
                target = min(target, (current * profile.downStep).toInt())
            }
            target = max(floorBps, target)
            // If the floor keeps the target at current, nothing changes and lastDownMs is not set,
            // so the cut is retried on the next tick.
            if (target < current) {
                lastReason = "бэклог %.0f мс (сглаженный) > %d мс, слив %.0f КиБ/с"
                    .format(smoothedMs, DOWN_BACKLOG_MS, drainBytesPerSec / 1024.0)
                current = target
                lastDownMs = nowMs
                cleanSinceMs = nowMs // сброс — новый чистый период
                calmSinceMs = NEVER // заново ждём спокойную очередь
                // Together with the calm reset, a cut blocks raises for at least upWaitMs.
                upNotBeforeMs = nowMs + profile.upWaitMs // пауза перед новым повышением
                downs++
                minBps = min(minBps, target)
                return target
            }
        }

        // Повышение: выше старта — только после [BitrateProfile.aboveStartAfterMs] без снижений.
        val calmSince = calmSinceMs
        if (calmSince != NEVER && nowMs - calmSince >= profile.upWaitMs && nowMs >= upNotBeforeMs && current < ceilingBps) {
            // USB has aboveStartAfterMs = 0, so its cap is always the ceiling. For WIFI, a cut
            // pins the cap at startBps for another minute.
            val upCap = if (nowMs - cleanSinceMs >= profile.aboveStartAfterMs) ceilingBps else startBps
            if (current >= upCap) return null
            // current + 1 guarantees progress when the multiplied value truncates back to current.
            // WIFI with a ceiling of 8,000,000 goes 6,000,000, then 7,200,000, then 8,000,000.
            val target = min(upCap, max(current + 1, (current * profile.upFactor).toInt()))
            lastReason = "бэклог < %d мс уже %d с".format(UP_BACKLOG_MS, (nowMs - calmSinceMs) / 1000)
            current = target
            upNotBeforeMs = nowMs + profile.upIntervalMs
            ups++
            return target
        }
        return null
    }

    companion object {
        /** Нижний предел битрейта по умолчанию, бит/с. */
        const val FLOOR_BPS = 800_000

        /** Сглаженный backlog, выше которого снижаем битрейт, мс. */
        const val DOWN_BACKLOG_MS = 300L

        /** Backlog, ниже которого очередь считается спокойной — можно повышать, мс. */
        const val UP_BACKLOG_MS = 100L

        /** Минимальный интервал между снижениями, мс. */
        const val DOWN_INTERVAL_MS = 1000L

        /** Доля дренажа, выше которой поток при переполнении не оставляем. */
        const val DOWN_FACTOR = 0.8

        /** Множитель роста и ожидание спокойной очереди по умолчанию для профилей. */
        const val UP_FACTOR = 1.1
        const val UP_WAIT_MS = 10_000L

        /** Метка «ещё не было». */
        private const val NEVER = Long.MIN_VALUE

        /** Постоянная времени экспоненциального сглаживания backlog, мс. */
        private const val TAU_MS = 1000.0
    }
}
