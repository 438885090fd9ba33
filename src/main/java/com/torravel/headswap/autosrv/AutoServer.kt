/*
 * Runs server automation one run at a time on a single daemon thread, using the accessibility
 * service instance that AutoServerService publishes into service. start either returns the run
 * still in progress or creates a new Run and queues it. finish stores the outcome, updates the
 * consent hold, last and lastTrigger, and then releases both latches. Callers poll a run with
 * await. Shared fields are @Volatile, and current is touched only inside the synchronized start.
 */
package com.torravel.headswap.autosrv

import android.content.ComponentName
import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import com.torravel.headswap.AppLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object AutoServer {

    /**
     * started is released by the automation callback or by finish, and done only by finish. finish
     * writes outcome before releasing either latch.
     */
    class Run(val trigger: Trigger) {
        val started = CountDownLatch(1)
        val done = CountDownLatch(1)
        @Volatile var outcome: AutoOutcome? = null
    }

    /**
     * Example: with consentAt at 1 000 ms elapsed, consentPending is true at 60 000 (59 000 < 90
     * 000) and false at 91 001.
     */
    private const val CONSENT_HOLD_MS = 90_000L

    /** Подключённая служба спецвозможностей: null, пока она не подключена. */
    @Volatile var service: AutoServerService? = null

    /** Момент последнего исхода CONSENT (elapsedRealtime), 0 — закрепления нет. */
    @Volatile var consentAt = 0L

    /** Итог последнего прогона, для строки статуса и обработчика. */
    @Volatile var last: AutoOutcome? = null
        private set

    @Volatile var lastTrigger: Trigger? = null
        private set
    /**
     * False before any run has finished.
     */
    val lastLocked: Boolean get() = last?.result == AutoResult.LOCKED
    val isConnected: Boolean get() = service != null

    /** true в течение CONSENT_HOLD_MS после исхода CONSENT. */
    fun consentPending(): Boolean =
        consentAt != 0L && SystemClock.elapsedRealtime() - consentAt < CONSENT_HOLD_MS

    fun log(line: String) {
        AppLog.i("AUTOSRV $line", true)
    }

    /** Дождаться подключения службы после включения пользователем. true — успели. */
    fun awaitService(waitMs: Long): Boolean {
        // Example: waitMs 2 000 gives a deadline 2e9 ns ahead. Polling every 50 ms means a
        // connection can be seen up to about 50 ms late.
        val deadline = System.nanoTime() + waitMs * 1_000_000L
        while (service == null && System.nanoTime() < deadline) Thread.sleep(50)
        return service != null
    }

    fun isListed(ctx: Context): Boolean {
        // Any exception while reading the switch counts as disabled.
        val enabled = try {
            Settings.Secure.getInt(
                ctx.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 0
            ) == 1
        } catch (e: Exception) {
            false
        }
        val list = Settings.Secure.getString(
            ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        // Both the global accessibility switch and our entry in the list are required.
        return enabled && AutoServerPolicy.isListed(
            list, ctx.packageName, AutoServerService::class.java.name
        )
    }

    fun component(ctx: Context): ComponentName =
        ComponentName(ctx, AutoServerService::class.java)

    // Один поток: прогоны автоматизации идут строго по очереди.
    private val exec = Executors.newSingleThreadExecutor { r ->
        Thread(r, "autosrv").apply { isDaemon = true }
    }

    /**
     * Поставить прогон. Если предыдущий ещё идёт, вызывающему отдаётся он же.
     */
    @Synchronized
    fun start(trigger: Trigger): Run {
        // A run counts as going until done is released, so a finished run is replaced by a new
        // one.
        val running = current?.takeIf { it.done.count > 0 }
        if (running != null) {
            log("уже идёт (${running.trigger.label}), присоединяюсь (${trigger.label})")
            return running
        }
        val run = Run(trigger)
        current = run
        // The local copy keeps the worker on the same instance even if service is cleared later.
        val svc = service
        if (svc == null) {
            // With no service the run finishes at once, so the caller gets an already-done run
            // with SERVICE_OFF.
            finish(run, AutoOutcome(
                AutoResult.SERVICE_OFF,
                "служба спецвозможностей не подключена",
                0L
            ))
            return run
        }
        log("запуск: ${trigger.label}")
        exec.execute {
            val out = try {
                // The lambda releases started when the automation reports a start. The value
                // restart returns becomes the outcome.
                ServerAutomation(AccessibilityServerUi(svc), { log(it) }) { run.started.countDown() }.restart()
            } catch (e: Throwable) {
                // Сбой тоже становится исходом прогона, чтобы ожидающие не висели до таймаута.
                AppLog.e("AUTOSRV сбой автоматизации", e)
                AutoOutcome(
                    AutoResult.ERROR,
                    "${e::class.java.simpleName}: ${e.message}",
                    0L
                )
            }
            finish(run, out)
        }
        return run
    }

    private fun finish(run: Run, out: AutoOutcome) {
        // The outcome is set before the latches drop, so a thread woken by them sees it.
        run.outcome = out
        // CONSENT включает закрепление (см. consentPending), OK его снимает.
        when (out.result) {
            // Results other than CONSENT and OK leave any existing hold as it is.
            AutoResult.CONSENT -> consentAt = SystemClock.elapsedRealtime()
            AutoResult.OK -> consentAt = 0L
            else -> {}
        }
        last = out
        lastTrigger = run.trigger
        // started is released here as well, so a run that ends before reporting a start still
        // frees await.
        run.started.countDown()
        run.done.countDown()
    }

    fun await(run: Run, waitMs: Long): AutoOutcome? {
        val deadline = System.nanoTime() + waitMs * 1_000_000L
        // Готовый исход возвращается сразу; отпущенный started считается успешным запуском.
        while (true) {
            // A finished run always wins over the provisional OK below.
            run.outcome?.let { return it }
            // Example: waitMs 8 000 and started released at 300 ms returns this OK at about 300
            // ms, while the run keeps going.
            if (run.started.count == 0L) return run.outcome ?: AutoOutcome(
                AutoResult.OK, "сервер запущен, проверка продолжается", 0L
            )
            val left = (deadline - System.nanoTime()) / 1_000_000L
            if (left <= 0) return null
            // The wait is at most 50 ms, so started is rechecked at least that often.
            run.done.await(minOf(left, 50L), TimeUnit.MILLISECONDS)
        }
    }

    /** Статусная строка для пользователя. */
    fun summary(ctx: Context): String {
        // A connected service takes precedence over the settings check.
        val state = when {
            isConnected -> "служба подключена"
            isListed(ctx) -> "служба включена, но не подключена"
            else -> "служба спецвозможностей выключена"
        }
        val tail = last?.let { l ->
            "; последний: ${lastTrigger?.label} -> $l"
        } ?: ""
        return "AUTOSRV: $state$tail"
    }

    private var current: Run? = null
}
