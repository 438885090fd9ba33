/*
 * Guards and classifies for a desktop-display service: it checks the caller, permissions and mode,
 * then reads a snapshot list of Task records to report whether a package is shown fullscreen on a
 * display, where it sits in the task order, and which packages run there. Tasks are read in list
 * order, and the first match for a display and user is treated as the top task. UNKNOWN (-1) marks
 * both results that cannot be determined and task entries whose display or user is not known.
 */
package com.torravel.headswap.dex

object DelegatedDesktopPolicy {
    const val ADD_TRUSTED_DISPLAY = "android.permission.ADD_TRUSTED_DISPLAY"
    const val REAL_GET_TASKS = "android.permission.REAL_GET_TASKS"
    const val INJECT_EVENTS = "android.permission.INJECT_EVENTS"

    const val UNKNOWN = -1
    const val STATUS_BARS = 1

    fun requireOwner(processUid: Int, appUid: Int, callerUid: Int) {
        // The uid within its user must be at least 10_000, and the process and caller must share
        // it: for example, 1010123 % 100_000 = 10123 passes, but 1000 fails.
        if (appUid % 100_000 < 10_000 || processUid != appUid || callerUid != appUid)
            throw SecurityException("Служба рабочего стола доступна только собственному приложению")
    }

    fun requirePermissions(trustedDisplay: Boolean, input: Boolean) {
        // Both grants are required, and losing either one ends access.
        if (!trustedDisplay || !input)
            throw SecurityException(
                "Доступ рабочего стола завершён; повторно запустите службу доступа",
            )
    }

    fun requireMode(mode: Int) {
        // The shared mode check runs first, so its rejections take precedence over the DeX check
        // below.
        DesktopModePolicy.requireMode(mode)
        // SAMSUNG_DEX is rejected here even when DesktopModePolicy accepts it.
        require(mode != DesktopModePolicy.SAMSUNG_DEX) { "Эта служба поддерживает только Android Desktop; Samsung DeX не поддерживается" }
    }

    data class Component(
        val packageName: String,
        val className: String,
        val ownActivity: Boolean,
    )

    data class Task(
        val displayId: Int,
        val userId: Int,
        val basePackage: String?,
        val topPackage: String?,
        val visible: Boolean = true,
        val visibleTypes: Int? = null,
    )

    fun desktopComponent(
        mode: Int,
        displayId: Int,
        appPackage: String,
    ): Component {
        requireMode(mode)
        require(displayId > 0) { "Запуск на основном экране запрещён" }
        EmbeddedDisplayPolicy.requirePackage(appPackage)
        /**
         * The result always targets the app's own launcher activity and is flagged as its own.
         */
        return Component(appPackage, "com.torravel.headswap.launcher.LauncherActivity", true)
    }

    fun fullscreen(
        id: Int,
        userId: Int,
        packageName: String,
        permitted: Boolean,
        tasks: List<Task>?,
    ): Int {
        require(id > 0) { "Проверка основного экрана запрещена" }
        EmbeddedDisplayPolicy.requirePackage(packageName)
        // Without permission or a task list, the answer is UNKNOWN rather than 0.
        if (!permitted || tasks == null) return UNKNOWN
        val top =
            tasks
                .firstOrNull { it.displayId == id && it.userId == userId }
                ?: return if (tasks.any { it.displayId == UNKNOWN || it.userId == UNKNOWN }) {
                    UNKNOWN
                } else {
                    0
                }
        if (top.topPackage != packageName || !top.visible) return 0
        // The method returns 1 only when the flags are known and the STATUS_BARS bit is clear:
        // types 2 gives 1, types 3 gives 0, and null gives UNKNOWN.
        return top.visibleTypes?.let { types -> if ((types and STATUS_BARS) == 0) 1 else 0 }
            ?: UNKNOWN
    }

    // -1: список задач недоступен; 0: задачи пакета нет; 1: задача ниже верхней; 2: верхняя и видима; 3: верхняя, но скрыта.
    fun taskState(
        id: Int,
        userId: Int,
        packageName: String,
        permitted: Boolean,
        tasks: List<Task>?,
    ): Int {
        require(id > 0) { "Проверка основного экрана запрещена" }
        EmbeddedDisplayPolicy.requirePackage(packageName)
        if (!permitted || tasks == null) return UNKNOWN
        val relevant =
            tasks.filter {
                // An entry with an unknown location is kept only if it names the package, so it
                // can still count below.
                if (it.displayId == UNKNOWN || it.userId == UNKNOWN)
                    it.basePackage == packageName || it.topPackage == packageName
                else it.displayId == id && it.userId == userId
            }
        val top = relevant.firstOrNull()
        // The safe call covers an empty list, in which case the method falls through to 0.
        if (top?.topPackage == packageName) {
            return if (top.visible) 2 else 3
        }
        return if (relevant.any { it.basePackage == packageName || it.topPackage == packageName }) {
            1
        } else {
            0
        }
    }

    fun childPackages(
        id: Int,
        userId: Int,
        permitted: Boolean,
        tasks: List<Task>?,
    ): List<String>? {
        require(id > 0) { "Проверка основного экрана запрещена" }
        if (!permitted || tasks == null) return null
        // Any entry with an unknown location makes the whole list unreliable, so the method
        // returns null rather than a partial list.
        if (tasks.any { it.displayId == UNKNOWN || it.userId == UNKNOWN })
            return null
        return tasks
            .filter { it.displayId == id && it.userId == userId }
            .mapNotNull { it.basePackage ?: it.topPackage }
            .distinct()
    }
}
