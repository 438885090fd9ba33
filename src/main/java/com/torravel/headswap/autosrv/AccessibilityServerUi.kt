/*
 * Reads and drives the AA app's screens through the accessibility service for the ServerUi
 * interface. roots gathers the AA package's window roots, and walk visits their nodes
 * breadth-first under a shared node cap. The finders (clickMore, clickText,
 * findOverflowByPosition) and the readers (texts, viewIds, dump) all go through walk, and clicks
 * go through click, which climbs to a clickable ancestor. clickMore keeps moreSearchSince and
 * moreFallbackLogged across calls, so its fallback timing depends on how often it is called.
 * prepareScreen reports whether the screen is on and unlocked before any UI work.
 */
package com.torravel.headswap.autosrv

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect
import android.os.PowerManager
import android.view.accessibility.AccessibilityNodeInfo
import com.torravel.headswap.MainActivity

/**
 * Доступ к Android Auto через [AutoServerService] (специальные возможности).
 * Поиск — по тексту/content-description ([AutoServerText]), ids — в диагностике
 * ([viewIds], [dump]).
 */
class AccessibilityServerUi(private val svc: AutoServerService) : ServerUi {

    companion object {
        const val AA_PACKAGE = "com.google.android.projection.gearhead"
        const val AA_SETTINGS_ACTIVITY = "$AA_PACKAGE.companion.settings.DefaultSettingsActivity"
        /**
         * Caps the total number of nodes visited in one walk across all roots, not per root.
         */
        private const val MAX_NODES = 600
    }

    /** Корни окон пакета AA, без повторов. */
    private fun roots(): List<AccessibilityNodeInfo> {
        // The active-window root comes first, then any other AA window roots. Each source has its
        // own try, so a failure reading one still keeps what the other found.
        val out = ArrayList<AccessibilityNodeInfo>()
        try {
            svc.rootInActiveWindow?.let { if (it.packageName == AA_PACKAGE) out.add(it) }
        } catch (_: Throwable) {
        }
        try {
            for (w in svc.windows) {
                val r = w.root ?: continue
                // The equality check stops the active-window root, which also appears in windows,
                // from being added twice.
                if (r.packageName == AA_PACKAGE && out.none { it == r }) out.add(r)
            }
        } catch (_: Throwable) {
        }
        return out
    }

    /** Обход всех узлов (BFS), посетитель возвращает true чтобы остановиться. */
    private fun walk(visit: (AccessibilityNodeInfo) -> Boolean) {
        // The count is shared across roots, so once 600 nodes are visited, later roots are skipped
        // because the while condition fails at once.
        var count = 0
        for (root in roots()) {
            val q = ArrayDeque<AccessibilityNodeInfo>()
            q.add(root)
            while (q.isNotEmpty() && count < MAX_NODES) {
                val n = q.removeFirst()
                count++
                if (visit(n)) return
                for (i in 0 until n.childCount) {
                    n.getChild(i)?.let { q.add(it) }
                }
            }
        }
    }

    /** Поднимает от узла к ближайшему кликабельному предку (до 5 уровней) и нажимает. */
    private fun click(node: AccessibilityNodeInfo): Boolean {
        var cur: AccessibilityNodeInfo? = node
        var depth = 0
        // Checks the node itself plus up to four ancestors, five nodes in total. It needs both
        // clickable and enabled.
        while (cur != null && depth < 5) {
            if (cur.isClickable && cur.isEnabled) {
                return cur.performAction(AccessibilityNodeInfo.ACTION_CLICK)
            }
            cur = cur.parent
            depth++
        }
        // If no clickable, enabled node is found, it clicks the original node anyway and returns
        // that action's result.
        return node.performAction(AccessibilityNodeInfo.ACTION_CLICK)
    }

    override fun prepareScreen(): Pair<Boolean, String> {
        // The double-bang throws if the service lookup returns null, and nothing here catches it.
        val pm = svc.getSystemService(PowerManager::class.java)!!
        val km = svc.getSystemService(KeyguardManager::class.java)!!
        val before = "interactive=${pm.isInteractive} keyguard=${km.isKeyguardLocked}"
        var woken = before
        // Only tries to wake the screen when it is not interactive. The diagnostic string then
        // records both the before and after states.
        if (!pm.isInteractive) {
            try {
                @Suppress("DEPRECATION")
                val wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "headswap:autosrv",
                )
                // The timeout lets the wake lock end on its own after 10 seconds.
                wl.acquire(10_000L)
                // Gives the screen time to turn on before its state is read again.
                Thread.sleep(800)
                woken = "$before -> после включения экрана interactive=${pm.isInteractive} keyguard=${km.isKeyguardLocked}"
            } catch (e: Exception) {
                woken = "$before (включить экран не вышло: ${e.javaClass.simpleName})"
            }
        }
        // Screen-off is checked before the lock, so a dark, locked phone reports screen off. The
        // string is diagnostic text for the caller.
        if (!pm.isInteractive) return false to "экран выключен ($woken)"
        if (km.isKeyguardLocked) return false to "телефон заблокирован ($woken)"
        return true to woken
    }

    override fun openAaSettings(): Boolean {
        try {
            AaLabels.load(svc)
            // NEW_TASK is required when starting an activity from a service context. CLEAR_TASK
            // opens the settings at their root instead of a leftover screen.
            svc.startActivity(
                Intent().setComponent(ComponentName(AA_PACKAGE, AA_SETTINGS_ACTIVITY))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK),
            )
            return true
        } catch (e: Exception) {
            AutoServer.log("не открыть настройки AA: ${e.javaClass.simpleName}: ${e.message}")
            return false
        }
    }

    override fun aaVisible(): Boolean {
        return try {
            // Only the active window counts here, unlike roots, which also scans other windows.
            svc.rootInActiveWindow?.packageName == AA_PACKAGE
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Makes the position fallback log only once for the lifetime of this instance.
     */
    private var moreFallbackLogged = false

    // Момент начала безуспешного поиска «Ещё» по описанию (0 — поиск не идёт).
    private var moreSearchSince = 0L

    override fun clickMore(): Boolean {
        // 1) Основной путь: по локализованному описанию.
        var hit: AccessibilityNodeInfo? = null
        // Takes the first node in BFS order whose description matches and which, or whose parent,
        // is clickable.
        walk { n ->
            if (AutoServerText.isMore(n.contentDescription) && (n.isClickable || n.parent?.isClickable == true)) {
                hit = n
                true
            } else false
        }
        hit?.let {
            moreSearchSince = 0L
            return click(it)
        }
        // 2) Описания нет: ждём 1,5 с, затем ищем кнопку по положению.
        val now = System.currentTimeMillis()
        // Example: the first miss at t=1000 starts the timer, a call at 2000 returns false, and a
        // call at 2600 (1600 ms) tries the position search. If that search fails, the timer stays
        // set, so later calls retry it at once.
        if (moreSearchSince == 0L) moreSearchSince = now
        if (now - moreSearchSince < 1500L) return false

        val overflow = findOverflowByPosition() ?: return false
        moreSearchSince = 0L
        if (!moreFallbackLogged) {
            moreFallbackLogged = true
            AutoServer.log("кнопка «Ещё» не найдена по описанию, нажимаю по положению: ${describe(overflow)}")
        }
        return click(overflow)
    }

    /**
     * Ищет «Ещё» по геометрии: самый правый кликабельный значок без текста
     * в верхней полосе экрана.
     */
    private fun findOverflowByPosition(): AccessibilityNodeInfo? {
        val dm = svc.resources.displayMetrics
        // Example: with a height of 2400, a node's top must be below 400.
        val maxTop = dm.heightPixels / 6          // только верхняя полоса
        val rect = Rect()
        var best: AccessibilityNodeInfo? = null
        var bestRight = -1
        walk { n ->
            if (n.isClickable && n.isVisibleToUser) {
                // noText holds when the node has no visible text.
                val noText = n.text?.toString().isNullOrBlank()
                // The "Button" suffix already covers ImageButton and any other class name ending
                // in Button.
                val isIcon = n.className?.toString()?.let {
                    it.endsWith("ImageView") || it.endsWith("ImageButton") || it.endsWith("Button")
                } ?: false
                if (noText && isIcon) {
                    n.getBoundsInScreen(rect)
                    // The node needs a positive width under a quarter of the screen width, for
                    // example under 270 on a 1080-wide screen.
                    if (rect.top < maxTop && rect.width() > 0 && rect.width() < dm.widthPixels / 4) {
                        // Strictly greater, so on a tie the node found first in BFS order is kept.
                        if (rect.right > bestRight) {
                            bestRight = rect.right
                            best = n
                        }
                    }
                }
            }
            // Never stops early, so the whole capped tree is scanned.
            false
        }
        // Кандидат должен заканчиваться в правой четверти экрана.
        return if (best != null && bestRight > dm.widthPixels * 3 / 4) best else null
    }

    /** Краткое описание узла для диагностики (класс, id, content-desc, границы). */
    private fun describe(n: AccessibilityNodeInfo): String {
        val r = Rect()
        n.getBoundsInScreen(r)
        return "${n.className?.toString()?.substringAfterLast('.')}#${n.viewIdResourceName ?: ""}" +
            "[${n.contentDescription ?: ""}] $r"
    }

    override fun texts(): List<String> {
        val out = ArrayList<String>()
        walk { n ->
            n.text?.toString()?.let { if (it.isNotBlank()) out.add(it) }
            n.contentDescription?.toString()?.let { if (it.isNotBlank()) out.add(it) }
            false
        }
        return out
    }

    override fun viewIds(): List<String> {
        val out = ArrayList<String>()
        walk { n ->
            n.viewIdResourceName?.substringAfterLast('/')?.let { if (it.isNotEmpty()) out.add(it) }
            false
        }
        return out
    }

    override fun clickText(match: (CharSequence?) -> Boolean): Boolean {
        var hit: AccessibilityNodeInfo? = null
        walk { n ->
            if (match(n.text) || match(n.contentDescription)) {
                hit = n
                true
            } else false
        }
        // Returns false if nothing matched, otherwise the result of click.
        return hit?.let { click(it) } ?: false
    }

    override fun back() {
        svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
    }

    override fun returnToApp() {
        try {
            svc.startActivity(
                Intent(svc, MainActivity::class.java).putExtra("cmd", "front")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
            AutoServer.log("возврат в приложение")
        } catch (e: Exception) {
            AutoServer.log("возврат в приложение не вышел (${e.javaClass.simpleName}), жму Home")
            // If the activity cannot be started, Home at least leaves the AA screen.
            svc.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
        }
    }

    override fun dump(): String {
        val out = ArrayList<String>()
        walk { n ->
            val t = n.text?.toString()
            val cd = n.contentDescription?.toString()
            // Skips nodes with no text, no description and no click action.
            if (!(t.isNullOrBlank() && cd.isNullOrBlank() && !n.isClickable)) {
                val id = n.viewIdResourceName?.substringAfterLast('/')?.let { "#$it" } ?: ""
                val cls = n.className?.toString()?.substringAfterLast('.')
                // Each entry looks like TextView#title[Label||click]. The class prints as null
                // when the node has no class name.
                out.add("$cls$id[${t ?: ""}|${cd ?: ""}${if (n.isClickable) "|click" else ""}]")
            }
            // Stops the walk once 60 entries are collected, which bounds the dump's size.
            out.size >= 60
        }
        return out.joinToString(" ")
    }

    override fun now(): Long = System.currentTimeMillis()

    override fun sleep(ms: Long) {
        // Blocks the calling thread.
        Thread.sleep(ms)
    }
}
