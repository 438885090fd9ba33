package com.torravel.headswap.aa

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Хост USB↔AA: владеет [AaBridgeCore] и управляет [AaLifecycle] по USB-сессии.
 * При закрытии USB держит AA тёплой [graceMs]: вернулся USB в окно — AA-сессия уже жива,
 * переиспользуем; иначе AA закрывается.
 *
 * Состояние меняется под монитором хоста.
 */
class BridgeHost(
    val core: AaBridgeCore,
    private val connector: AaLifecycle,
    private val scheduler: ScheduledExecutorService,
    private val log: (String, Boolean) -> Unit,
    private val graceMs: Long = GRACE_MS,
    /** Предыдущий хост: новое подключение ждёт его полного закрытия перед [AaLifecycle.start]. */
    private val previous: BridgeHost? = null,
    /** Вызывается, когда транспорт действительно закрыт. */
    private val onTornDown: () -> Unit = {},
) {
    // This is true from the start of teardown, before the transport is closed. Use isTornDown for
    // a completed close.
    @get:Synchronized
    val isDead: Boolean get() = tearingDown // true после начала закрытия
    @get:Synchronized
    val isInGrace: Boolean get() = grace != null
    private val tornDownLatch = CountDownLatch(1)

    /** Дождаться полного закрытия транспорта этого хоста, не дольше [timeoutMs] (true — закрылся). */
    fun awaitTornDown(timeoutMs: Long): Boolean = tornDownLatch.await(timeoutMs, TimeUnit.MILLISECONDS)

    private var grace: ScheduledFuture<*>? = null

    /** AA уже запускали. */
    private var started = false

    /** Закрытие начато: дальнейшие [onUsbSessionStarted] AA не поднимают. */
    private var tearingDown = false

    /**
     * USB-сессия началась. Возвращает false, если хост уже закрыт.
     */
    @Synchronized
    fun onUsbSessionStarted(): Boolean {
        if (tearingDown) return false
        // cancel(false) does not interrupt a timer that has already fired. onGraceExpired then
        // finds grace == null under the lock and does nothing.
        grace?.let {
            it.cancel(false); grace = null
            log("BRIDGE USB вернулся в grace-окно: AA-сессия жива, переиспользую", true)
        }
        // AA starts once per host. A USB return only reuses the live session.
        if (!started) {
            started = true
            val prev = previous
            if (prev != null && !prev.isTornDown()) {
                // Ждём, пока прежний транспорт закроется (не дольше 15 с), и только потом поднимаем новый.
                log("BRIDGE жду полного закрытия предыдущей AA-сессии перед новым подключением", true)
                // The wait runs off the monitor so the host is not blocked for up to 15 s. After
                // the timeout AA starts anyway, unless teardown began meanwhile.
                Thread({
                    prev.awaitTornDown(15_000L)
                    synchronized(this@BridgeHost) { if (!tearingDown) connector.start() }
                }, "aa-host-start").start()
            } else {
                connector.start()
            }
        }
        return true
    }

    /**
     * USB-сессия закрыта. [immediate] — гасим AA сразу (остановил пользователь).
     * Иначе — держим AA тёплой [graceMs] в надежде, что USB вернётся.
     */
    @Synchronized
    fun onUsbSessionClosed(immediate: Boolean) {
        if (tearingDown) return
        if (immediate) { tearDown("остановлено пользователем"); return }
        // A repeated close replaces the timer, restarting the full window.
        grace?.cancel(false)
        log("BRIDGE USB закрыт: держу AA тёплой ${graceMs} мс", true)
        // Integer division: 8000 ms shows as 8 s.
        AaState.status = "мост: USB потерян, AA жива ${graceMs/1000} с"
        grace = scheduler.schedule(Runnable { onGraceExpired() }, graceMs, TimeUnit.MILLISECONDS)
    }

    private fun onGraceExpired() = synchronized(this) {
        // grace may already be cleared by a USB return that took the lock after the timer fired.
        if (tearingDown || grace == null) return@synchronized
        grace = null
        tearDown("USB не вернулся за ${graceMs} мс")
    }

    /** Принудительное закрытие (штатная остановка сервиса). */
    @Synchronized
    fun shutdown(why: String) { if (!tearingDown) tearDown(why) }

    private fun tearDown(why: String) {
        // This is set first, so every public entry point returns early from now on.
        tearingDown = true
        grace?.cancel(false); grace = null
        log("BRIDGE закрываю AA ($why): ByeBye, flush, EOF, close", true)
        if (!started) {
            tornDownLatch.countDown() // стартовать не успели
            onTornDown()
            return
        }
        // Транспорт считается закрытым только по завершении остановки коннектора.
        connector.stop {
            tornDownLatch.countDown()
            onTornDown()
        }
    }

    fun isTornDown(): Boolean = tornDownLatch.count == 0L

    companion object {
        const val GRACE_MS = 8_000L
    }
}
