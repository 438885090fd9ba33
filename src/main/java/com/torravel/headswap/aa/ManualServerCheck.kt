package com.torravel.headswap.aa

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Ручная проверка сервера (SRVCHECK).
 *
 * Один вызов [start] — ровно один прогон [ServerProbe.probeOnce] в отдельном фоновом потоке.
 * Повторный [start], пока прогон идёт, отклоняется по флагу [running]; [awaitIdle] позволяет
 * дождаться конца текущего прогона по тому же флагу.
 *
 * Ловим [Throwable], а флаг [running] снимаем всегда, поэтому ни [onDone], ни [awaitIdle],
 * ни повторный [start] не зависнут на сбойном прогоне.
 */
class ManualServerCheck(
    private val probe: ServerProbe,
    private val busy: () -> Refusal?,
    private val log: (String) -> Unit
) {
    private val lock = ReentrantLock()
    private val idle = lock.newCondition()
    private var running = false

    /** Причина, по которой прогон не запущен. */
    enum class Refusal {
        BRIDGE,
        USB,
        RUNNING
    }

    /**
     * Запустить ровно один прогон в фоновом потоке. Возвращает `null`, если прогон стартовал;
     * иначе причину отказа: [Refusal.RUNNING], если прогон уже идёт, или то, что вернул [busy].
     */
    fun start(onDone: (ProbeResult, error: String?) -> Unit): Refusal? {
        lock.withLock {
            if (running) return Refusal.RUNNING        // ровно один прогон: не наслаиваем поверх уже идущего
            val refusal = busy()
            if (refusal != null) return refusal
            // Set in the same locked section as the check, so two concurrent calls cannot both
            // start a probe.
            running = true                   // занято до фактического конца прогона
        }
        Thread({
            // Stays ERROR if probeOnce throws, so onDone always gets a result.
            var result = ProbeResult.ERROR
            var error: String? = null
            try {
                log("SRVCHECK ручная проба: старт")
                result = probe.probeOnce()
            } catch (e: Throwable) {
                error = "${e.javaClass.simpleName}: ${e.message}"
                log("SRVCHECK сбой: $error")
            } finally {
                // Cleared before onDone runs, so onDone may start a new probe, and awaitIdle can
                // return true before onDone finishes.
                lock.withLock { running = false; idle.signalAll() } // будим ждущих в [awaitIdle]
            }
            log("SRVCHECK ИТОГ: $result")
            onDone(result, error)             // вне lock-а
        }, "aa-srvcheck").apply { isDaemon = true }.start()
        return null
    }

    /**
     * Дождаться конца текущего прогона, но не дольше [timeoutMs]. `true` — ничего не идёт,
     * `false` — прогон ещё выполняется.
     */
    fun awaitIdle(timeoutMs: Long): Boolean = lock.withLock {
        var nanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        var interrupted = false
        while (running && nanos > 0) {
            // An interrupt does not end the wait early. A timeout of zero or less returns the
            // current state at once.
            try { nanos = idle.awaitNanos(nanos) } catch (e: InterruptedException) { interrupted = true }
        }
        if (interrupted) Thread.currentThread().interrupt() // восстанавливаем флаг прерывания
        !running
    }
}
