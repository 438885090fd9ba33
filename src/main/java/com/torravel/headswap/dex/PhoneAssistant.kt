/*
 * Keeps apps in place across a secondary display and the phone screen (display 0) by polling
 * getRunningTasks and acting on tasks through reflective calls into the hidden activity task
 * manager. watch runs a background thread that reports foreign tasks appearing on the assistant
 * display and, during a short window, pulls the assistant's own task back onto it. watchPhone runs
 * another thread that reports new phone-screen tasks as music links or routes. Each thread stops
 * only when its generation counter is bumped by stopWatch, stopPhoneWatch or a fresh start. A
 * task's display comes from FrameworkTaskIdentityReader, and tasks it cannot read are skipped.
 */
package com.torravel.headswap.dex

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.IBinder
import android.os.SystemClock
import com.torravel.headswap.AppLog

/** Задачи Алисы на её дисплее и задачи, открывшиеся на экране телефона. */
object PhoneAssistant {

    const val MANAGE_ACTIVITY_TASKS =
        "android.permission.MANAGE_ACTIVITY_TASKS"
    const val REMOVE_TASKS = "android.permission.REMOVE_TASKS"
    const val YOUTUBE_MUSIC = "com.google.android.apps.youtube.music"
    /**
     * Tried in this order by launch; the first package that starts ends the search.
     */
    private val ALICE_PACKAGES = listOf("com.yandex.searchapp", "ru.yandex.searchplugin")

    /**
     * Holds the latest watch thread; stopping works through watchGen, not through this reference.
     */
    @Volatile private var watcher: Thread? = null
    /**
     * Bumped by every watch and stopWatch call; a watch thread loops only while its captured value
     * still equals this, so only the newest thread keeps working.
     */
    @Volatile private var watchGen = 0

    /**
     * Each watch thread gives up after 10 * 60 * 1000 = 600000 ms, even if it is never stopped.
     */
    private const val WATCH_MS = 10 * 60 * 1000L

    /**
     * Length of the window after start in which pkg's tasks found on other displays are moved back
     * to the watched display.
     */
    private const val PULL_MS = 4000L

    /**
     * Starts a daemon thread and returns at once. For up to WATCH_MS the thread hands each task on
     * displayId whose top activity is not pkg to onForeign once, and during the pull window moves
     * pkg's tasks from other displays onto displayId. A displayId of zero or below starts nothing,
     * while a missing MANAGE_ACTIVITY_TASKS only logs and the thread still starts.
     */
    fun watch(
        ctx: Context,
        displayId: Int,
        pkg: String,
        onForeign: (ActivityManager.RunningTaskInfo) -> Unit,
    ) {
        // For that one package the window is 0 ms, so inPullWindow is never true and its tasks are
        // never moved; every other package gets 4000 ms.
        val pullAfter = if (pkg == "com.google.android.googlequicksearchbox") 0L else PULL_MS
        if (displayId <= 0) {
            AppLog.i("ASSIST дочерний дисплей Алисы неизвестен")
            return
        }
        if (ctx.checkSelfPermission(MANAGE_ACTIVITY_TASKS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            AppLog.i(
                "ASSIST нет MANAGE_ACTIVITY_TASKS: если Яндекс уйдёт на телефон, в панель не вернётся (повторите активацию)"
            )
        }
        // Taking a new generation here makes any earlier watch thread leave its loop at its next
        // check.
        val gen = ++watchGen
        val maxRetries = 3
        watcher =
            Thread({
                    val am = ctx.getSystemService(ActivityManager::class.java)!!
                    val deadline = SystemClock.elapsedRealtime() + WATCH_MS
                    val start = SystemClock.elapsedRealtime()
                    // Move attempts per task id, capped at maxRetries, so a task that keeps
                    // failing or bouncing back is tried at most 3 times.
                    val retries = HashMap<Int, Int>()
                    // Task ids already handed to onForeign, so a task that stays on the display is
                    // reported only once.
                    val closed = HashSet<Int>()
                    while (gen == watchGen && SystemClock.elapsedRealtime() < deadline) {
                        // Example: with pullAfter 4000, polls from 0 to 3999 ms after start may
                        // move tasks, and later polls only report.
                        val inPullWindow = SystemClock.elapsedRealtime() - start < pullAfter
                        // A failed query counts as no tasks, so the loop keeps polling instead of
                        // ending.
                        val tasks = runCatching { am.getRunningTasks(30) }.getOrDefault(emptyList())
                        for (t in tasks) {
                            val top = t.topActivity ?: continue
                            val taskPkg = top.packageName ?: continue
                            // Tasks whose display cannot be read are skipped rather than guessed.
                            val tdid = FrameworkTaskIdentityReader.read(t)?.displayId ?: continue
                            if (tdid != displayId || taskPkg == pkg) continue
                            if (!closed.add(t.taskId)) continue
                            AppLog.i(
                                "ASSIST на панели Алисы открылось $taskPkg (задача ${t.taskId}): ${t.baseIntent.action} ${t.baseIntent.dataString}"
                            )
                            // A throwing callback is logged and stops neither the thread nor the
                            // handling of later tasks.
                            runCatching { onForeign(t) }
                                .exceptionOrNull()
                                ?.let {
                                    AppLog.i("ASSIST разбор $taskPkg: ${it.javaClass.simpleName}: ${it.message}")
                                }
                        }
                        // Candidates are pkg's tasks on another known display that still have
                        // attempts left; outside the window the list is empty.
                        val candidates =
                            if (!inPullWindow) emptyList()
                            else
                                tasks.filter {
                                    val d = FrameworkTaskIdentityReader.read(it)?.displayId
                                    it.topActivity?.packageName == pkg &&
                                        (retries[it.taskId] ?: 0) < maxRetries &&
                                        d != null &&
                                        d != displayId
                                }
                        for (t in candidates) {
                            val n = (retries[t.taskId] ?: 0) + 1
                            retries[t.taskId] = n
                            val elapsed = SystemClock.elapsedRealtime() - start
                            val wrong = FrameworkTaskIdentityReader.read(t)?.displayId
                            // moveTask throws on failure, and reflective errors arrive wrapped, so
                            // the log below prefers the cause.
                            val result = runCatching { moveTask(t.taskId, displayId) }
                            if (result.isSuccess)
                                AppLog.i(
                                    "ASSIST ${t.topActivity?.shortClassName} задача ${t.taskId} с дисплея $wrong -> дисплей $displayId через $elapsed мс"
                                )
                            result.exceptionOrNull()?.let {
                                AppLog.i("ASSIST перенос задачи ${t.taskId}: ${it.cause ?: it}")
                            }
                        }
                        // Polls every 40 ms while pulling so a stray task is caught quickly, then
                        // every 250 ms.
                        SystemClock.sleep(if (inPullWindow) 40L else 250L)
                    }
                }, "assist-watch")
                .apply {
                    // Daemon, so this thread does not keep the process alive.
                    isDaemon = true
                    start()
                }
    }

    /** Убирает все задачи на панели Алисы. */
    fun clearDisplay(ctx: Context, displayId: Int) {
        // Ids of zero or below are ignored, which also keeps this from clearing the phone screen.
        if (displayId <= 0) return
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        val tasks = runCatching { am.getRunningTasks(30) }.getOrDefault(emptyList())
        for (t in tasks.filter { FrameworkTaskIdentityReader.read(it)?.displayId == displayId }) {
            val removed =
                runCatching {
                        // Removes directly, without the move-to-phone fallback in removeTask, so a
                        // task that will not close stays on the panel.
                        val (atm, atmClass) = fetchActivityTaskManager()
                        atmClass.getMethod("removeTask", Int::class.javaPrimitiveType).invoke(atm, t.taskId)
                            // A non-Boolean result, such as from a method that returns nothing,
                            // counts as closed; any exception counts as not closed.
                            as? Boolean ?: true
                    }
                    .getOrDefault(false)
            AppLog.i(
                "ASSIST панель: задача ${t.taskId} ${t.topActivity?.shortClassName} ${if (removed) "закрыта" else "не закрылась"}"
            )
        }
    }

    /** Убирает все задачи пакета */
    fun clearPackage(ctx: Context, pkg: String) {
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        val tasks = runCatching { am.getRunningTasks(30) }.getOrDefault(emptyList())
        for (t in
            tasks.filter {
                // Matches tasks whose current top activity or whose base intent's component
                // belongs to pkg.
                it.topActivity?.packageName == pkg || it.baseIntent.component?.packageName == pkg
            }) removeTask(t.taskId)
    }

    /** Закрывает задачи пакета на экране телефона (дисплей 0). */
    fun closePhonePackage(ctx: Context, pkg: String) {
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        val tasks = runCatching { am.getRunningTasks(30) }.getOrDefault(emptyList())
        for (t in
            tasks.filter {
                // Only display 0 is searched; pkg's tasks on other displays are left alone.
                FrameworkTaskIdentityReader.read(it)?.displayId == 0 && it.topActivity?.packageName == pkg
            }) removeTask(t.taskId)
    }

    /**
     * Ends the current watch thread at its next loop check without waiting for it.
     */
    fun stopWatch() {
        watchGen++
    }

    /**
     * Looks up the activity_task service through ServiceManager and wraps it with the Stub's
     * asInterface. Returns that proxy paired with the interface class, so callers look up methods
     * on the interface. A missing class, method or service throws to the caller.
     */
    private fun fetchActivityTaskManager(): Pair<Any?, Class<*>> {
        val binder =
            Class.forName("android.os.ServiceManager")
                .getMethod("getService", String::class.java)
                .invoke(null, "activity_task") as IBinder
        return Class.forName("android.app.IActivityTaskManager\$Stub")
            .getMethod("asInterface", IBinder::class.java)
            .invoke(null, binder) to Class.forName("android.app.IActivityTaskManager")
    }

    /**
     * Moves the task to displayId, trying moveRootTaskToDisplay first and moveStackToDisplay when
     * that name does not exist. Any failure is thrown, and callers do the logging.
     */
    fun moveTask(taskId: Int, displayId: Int) {
        val (atm, atmClass) = fetchActivityTaskManager()
        val move =
            runCatching {
                    atmClass.getMethod(
                        "moveRootTaskToDisplay",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                }
                .getOrElse {
                    atmClass.getMethod(
                        "moveStackToDisplay",
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                    )
                }
        move.invoke(atm, taskId, displayId)
    }

    /**
     * The task counts as closed when the call succeeds and does not return false; otherwise it is
     * moved to display 0, and a failed move is silent.
     */
    fun removeTask(taskId: Int) {
        val result =
            runCatching {
                val (atm, atmClass) = fetchActivityTaskManager()
                atmClass.getMethod("removeTask", Int::class.javaPrimitiveType).invoke(atm, taskId)
                    as? Boolean
                    ?: true
            }
        result.exceptionOrNull()?.let { AppLog.i("ASSIST removeTask $taskId: ${it.cause ?: it}") }
        val closed = result.getOrDefault(false)
        if (closed) {
            AppLog.i("ASSIST задача $taskId закрыта")
            return
        }
        runCatching { moveTask(taskId, 0) }
            .onSuccess { AppLog.i("ASSIST задача $taskId -> экран телефона") }
    }

    /**
     * Polls for ms milliseconds (default 3000, about 30 polls 100 ms apart) and removes pkg's task
     * whenever it is the first display-0 entry returned, handling each task id once.
     */
    fun closePhoneTasks(ctx: Context, pkg: String, ms: Long = 3000L) {
        val am = ctx.getSystemService(ActivityManager::class.java)!!
        val deadline = SystemClock.elapsedRealtime() + ms
        val closed = HashSet<Int>()
        while (SystemClock.elapsedRealtime() < deadline) {
            // Only the first display-0 entry is checked, so a pkg task behind another phone task
            // is not touched in that poll.
            val t =
                runCatching { am.getRunningTasks(30) }
                    .getOrDefault(emptyList())
                    .firstOrNull { FrameworkTaskIdentityReader.read(it)?.displayId == 0 }
            if (t != null && t.topActivity?.packageName == pkg && closed.add(t.taskId)) {
                AppLog.i(
                    "ASSIST $pkg с маршрутом на экране телефона (задача ${t.taskId}, ${t.topActivity?.shortClassName})"
                )
                removeTask(t.taskId)
            }
            SystemClock.sleep(100)
        }
    }

    /**
     * Открывает маршрут в навигаторе на заданном дисплее.
     */
    fun openRoute(ctx: Context, pkg: String, geo: String, displayId: Int) {
        if (displayId <= 0) {
            AppLog.i("ASSIST окно навигатора не готово, маршрут не отдан")
            return
        }
        // Example: geo "geo:55.7,37.6" gives dest "55.7,37.6", so the URI is
        // "google.navigation:q=55.7,37.6" for that one package, else "geo:55.7,37.6?q=55.7,37.6".
        val dest = geo.removePrefix("geo:")
        val uri =
            if (pkg == "com.google.android.apps.maps") "google.navigation:q=$dest"
            else "geo:$dest?q=$dest"
        // NEW_TASK lets the launch work from a non-activity context, and the display id in the
        // options bundle decides where the task opens.
        val intent =
            Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
        // Launch failures are logged and never thrown.
        runCatching {
                ctx.startActivity(
                    intent,
                    ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle(),
                )
            }
            .onSuccess { AppLog.i("ASSIST маршрут $uri -> $pkg, дисплей $displayId") }
            .onFailure {
                AppLog.i("ASSIST маршрут $uri -> $pkg: ${it.javaClass.simpleName}: ${it.message}")
            }
    }

    /**
     * Same generation scheme as watchGen, used by the watchPhone thread.
     */
    @Volatile private var phoneGen = 0

    /**
     * Следит за новыми задачами на экране телефона: маршруты и ссылки YouTube Music.
     */
    fun watchPhone(
        ctx: Context,
        geoFor: (String?) -> String?,
        onRoute: (ActivityManager.RunningTaskInfo, String) -> Unit,
        onMusic: ((ActivityManager.RunningTaskInfo) -> Unit)? = null,
    ) {
        val gen = ++phoneGen
        val seen = HashSet<Int>()
        Thread({
                val am = ctx.getSystemService(ActivityManager::class.java)!!
                // Tasks already running before the loop are marked seen, so only tasks that appear
                // afterwards are reported.
                runCatching { am.getRunningTasks(30) }
                    .getOrDefault(emptyList())
                    .forEach { seen.add(it.taskId) }
                AppLog.i("ASSIST ловец маршрутов с телефона запущен")
                while (gen == phoneGen) {
                    val tasks = runCatching { am.getRunningTasks(30) }.getOrDefault(emptyList())
                    for (t in tasks) {
                        // Marked seen before the display check, so a task first seen off the phone
                        // screen is never reported, even if it later moves to display 0.
                        if (!seen.add(t.taskId)) continue
                        if (FrameworkTaskIdentityReader.read(t)?.displayId != 0) continue
                        // Music links are checked first and never reach geoFor.
                        if (onMusic != null && t.isMusic()) {
                            AppLog.i(
                                "ASSIST YouTube Music на телефоне: задача ${t.taskId} ${t.baseIntent.dataString}"
                            )
                            runCatching { onMusic(t) }.exceptionOrNull()?.let {
                                AppLog.i("ASSIST музыка: ${it.javaClass.simpleName}: ${it.message}")
                            }
                            continue
                        }
                        // geoFor decides from the base intent's data string alone; null means the
                        // task is not a route.
                        val geo = geoFor(t.baseIntent.dataString)
                        if (geo == null) {
                            if (t.topActivity?.packageName == "com.google.android.apps.maps")
                                AppLog.i(
                                    "ASSIST Карты на телефоне без маршрута: ${t.baseIntent.action} ${t.baseIntent.dataString}"
                                )
                            continue
                        }
                        AppLog.i(
                            "ASSIST маршрут на телефоне: ${t.topActivity?.packageName} задача ${t.taskId} ${t.baseIntent.dataString}"
                        )
                        runCatching { onRoute(t, geo) }.exceptionOrNull()?.let {
                            AppLog.i("ASSIST маршрут: ${it.javaClass.simpleName}: ${it.message}")
                        }
                    }
                    // No deadline: the loop runs until stopPhoneWatch or a new watchPhone changes
                    // phoneGen.
                    SystemClock.sleep(100)
                }
            }, "assist-phone")
            .apply { isDaemon = true }
            .start()
    }

    fun stopPhoneWatch() {
        phoneGen++
    }

    /**
     * The base intent's component wins over the top activity; the chosen package must equal
     * YOUTUBE_MUSIC and the data string must start with the https prefix checked here.
     */
    private fun ActivityManager.RunningTaskInfo.isMusic(): Boolean {
        val pkg =
            baseIntent.component?.packageName ?: topActivity?.packageName ?: return false
        return pkg == YOUTUBE_MUSIC &&
            baseIntent.dataString?.startsWith("https://music.youtube.com") == true
    }

    fun launch(ctx: Context, displayId: Int) {
        if (displayId <= 0) {
            AppLog.i("ASSIST дисплей рабочего стола не готов")
            return
        }
        // One options bundle is built and reused for every package tried.
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle()
        for (pkg in ALICE_PACKAGES) {
            val intent =
                Intent(Intent.ACTION_ASSIST).setPackage(pkg).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                )
            // Only ActivityNotFoundException and SecurityException move on to the next package;
            // any other exception reaches the caller.
            try {
                ctx.startActivity(intent, options)
                AppLog.i("ASSIST Алиса ($pkg) -> дисплей $displayId")
                return
            } catch (e: ActivityNotFoundException) {
                AppLog.i("ASSIST $pkg не установлен")
            } catch (e: SecurityException) {
                AppLog.i("ASSIST $pkg: запуск на дисплее $displayId запрещён: ${e.message}")
            }
        }
        // Reached only when no package in ALICE_PACKAGES started.
        AppLog.i("ASSIST Алиса не запущена: нужно приложение «Яндекс — с Алисой»")
    }
}
