/*
 * Captures system state around sleep and wake. A receiver listens for screen-off, screen-on and
 * user-present broadcasts and queues two snapshots for each on a private handler thread; one more
 * snapshot runs 3 s after start. Each snapshot goes through PROBES in order. For every probe it
 * dumps the named system service into one shared cache file, reads the file back and logs only the
 * lines that pass the probe's filter and DROP, up to the probe's limit. Call start before stop.
 */
package com.torravel.headswap.dex

import android.app.UiAutomation
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import com.torravel.headswap.AppLog
import java.io.File
import java.lang.reflect.Method

/**
 * Диагностика сна на устройстве: снимаем состояние activity/power/display/window/input в моменты
 * засыпания и пробуждения (SCREEN_OFF, SCREEN_ON, USER_PRESENT) и один раз после старта.
 *
 * Снимок — DUMP сервиса (через `ServiceManager.getService` рефлексией) в `File` в `cacheDir`;
 * в лог идут только строки, подходящие под фильтр пробы и не попавшие под [DROP].
 */
class SleepDiagProbe(
    private val context: Context,
    private val automation: UiAutomation,
) {
    /**
     * Every snapshot is posted to this one thread, so dumps run one after another and never write
     * the shared cache file at the same time.
     */
    private val thread = HandlerThread("headswap-sleepdiag").apply { start() }
    private val handler = Handler(thread.looper)

    private class Probe(
        val name: String,
        val command: String,
        /** Оставляем ТОЛЬКО строки с совпадением (узнаваемые сигналы сна). */
        val keep: Regex,
        val limit: Int,
    )

    /**
     * The receiver is registered before the startup snapshot is queued. The log line only reports
     * whether DUMP is granted; nothing below is gated on it.
     */
    fun start() {
        ContextCompat.registerReceiver(
            context,
            receiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_USER_PRESENT)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        handler.postDelayed({ snapshot("READY") }, 3000)
        AppLog.init(context)
        AppLog.i("SLEEPDIAG пробник включён, DUMP=${
            context.checkSelfPermission("android.permission.DUMP") == PackageManager.PERMISSION_GRANTED
        }", false)
    }

    /**
     * runCatching absorbs the IllegalArgumentException from unregistering a receiver that was
     * never registered. quitSafely drops delayed snapshots that are not yet due.
     */
    fun stop() {
        runCatching { context.unregisterReceiver(receiver) }
        thread.quitSafely()
    }

    private val receiver =
        object : BroadcastReceiver() {
            override fun onReceive(
                c: Context,
                intent: Intent,
            ) {
                // The tag is the last segment of the action, e.g. android.intent.action.SCREEN_OFF
                // gives SCREEN_OFF. A null action is ignored.
                val tag = intent.action?.substringAfterLast('.') ?: return
                // Each event yields two snapshots tagged like SCREEN_OFF+300ms and
                // SCREEN_OFF+2500ms, giving an early and a later view of the same transition.
                for (d in longArrayOf(300, 2500)) handler.postDelayed({ snapshot("$tag+${d}ms") }, d)
            }
        }

    private fun snapshot(tag: String) {
        for (p in PROBES) {
            // A failing probe, such as a missing service or a dump error, is logged by exception
            // name and message, and the remaining probes still run.
            runCatching { run(p.command) }
                .onSuccess { raw ->
                    val kept =
                        raw
                            .filter { p.keep.containsMatchIn(it) }
                            .filterNot { DROP.containsMatchIn(it) }
                    // The count line is always written, even when zero lines are kept, e.g. 0/512.
                    AppLog.i("SLEEPDIAG $tag ${p.name}: ${kept.size}/${raw.size} строк", false)
                    // Only the first limit kept lines are logged, each trimmed and cut to 300
                    // characters.
                    kept.take(p.limit).forEach { AppLog.i("SLEEPDIAG $tag ${p.name}| ${it.trim().take(300)}", false) }
                }.onFailure { AppLog.i("SLEEPDIAG $tag ${p.name}: ${it.javaClass.simpleName}: ${it.message}", false) }
        }
    }

    /** ServiceManager.getService(name) рефлексией — скрытый класс не линкуется при загрузке класса пробника. */
    private fun run(command: String): List<String> {
        // The first word is the service name and the rest are dump arguments, e.g. "activity
        // activities" dumps service activity with argument activities.
        val args = command.split(' ')
        val binder =
            SERVICE_MANAGER.invoke(null, args[0]) as? IBinder
                ?: error("сервис ${args[0]} не найден")
        // Every call reuses this same file and deletes it after reading.
        val out = File(context.cacheDir, "sleepdiag.txt")
        // use closes the descriptor before the file is read back.
        ParcelFileDescriptor.open(out, 0x2c000000).use { binder.dump(it.fileDescriptor, args.drop(1).toTypedArray()) }
        return out.readLines().also { out.delete() }
    }

    companion object {
        const val PERMISSION = "android.permission.DUMP"

        // ServiceManager.getService спрятан в SDK-стабах.
        private val SERVICE_MANAGER by lazy {
            // Resolved lazily on the first dump, and only once.
            Class.forName("android.os.ServiceManager").getMethod("getService", String::class.java)
        }

        // Шумные строки: интенты, компоненты, иконки пакетов google/samsung.
        private val DROP = Regex("(?i)intent=|cmp=|packageName=.*(google|samsung).*icon")

        /** Что дампим: имя пробы, сервис с аргументами, фильтр строк и сколько строк писать в лог. */
        private val PROBES =
            listOf(
                Probe(
                    "atm",
                    "activity activities",
                    Regex("(?i)display #|sleep|keyguard|occlud|resumedactivity|topresumed|mAwake|headswap"),
                    80,
                ),
                Probe(
                    "power",
                    "power",
                    Regex("(?i)wakefulness|powergroup|groupid|group \\d|displaygroup|headswap|mIsPowered|mScreenOff|sleep|doze"),
                    80,
                ),
                Probe(
                    "display",
                    "display",
                    Regex("(?i)headswap|displaygroup|mState=|state=|mScreenState|powerstate|mDisplayOffloadSession|group"),
                    80,
                ),
                Probe("window", "window displays", Regex("(?i)display: mDisplayId|mDisplayId=|sleep|keyguard|mAwake|mScreenOn|headswap"), 60),
                Probe("input", "input", Regex("(?i)headswap|interactive|AssociatedDisplay|UniqueIdAssociation|Viewport|displayId="), 60),
            )
    }
}
