/*
 * Holds the limits and rules for widget displays embedded in the app's desktop and builds the
 * command that starts an app on one. The require* helpers throw IllegalArgumentException via
 * require or IllegalStateException via check when a size, density, pixel budget, count, id,
 * package or class is out of bounds. launchCommand runs its id, user, package and class checks
 * before it assembles the argument array. The remaining functions sort launches into those that
 * use an assist intent and those that open in multi-window, the latter partly by the orientations
 * of the package's activities read from PackageManager.
 */
package com.torravel.headswap.dex

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

object EmbeddedDisplayPolicy {
    const val WINDOWING_MULTI_WINDOW = 6
    const val ACTION_HANDS_FREE = "android.speech.action.VOICE_SEARCH_HANDS_FREE"
    const val GEMINI_PACKAGE = "com.google.android.googlequicksearchbox"
    const val GEMINI_CLASS = "com.google.android.voicesearch.handsfree.HandsFreeActivity"

    /**
     * Needs at least two dot-separated segments, each starting with a letter: "app" fails, "a.b_2"
     * matches.
     */
    private val packagePattern = Regex("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+")
    /**
     * Allows a leading dot for a class named relative to its package and $ for nested classes, for
     * example ".Main$Inner".
     */
    private val classPattern = Regex("\\.?[a-zA-Z_$][a-zA-Z0-9_$]*(\\.[a-zA-Z_$][a-zA-Z0-9_$]*)*")

    const val KEY_LAUNCH_WINDOWING_MODE = "android.activity.windowingMode"
    const val MAX_WIDTH = 3840
    const val MAX_HEIGHT = 2160
    const val MAX_DENSITY = 1280
    const val MAX_CHILDREN = 3
    /**
     * One pixel budget shared by all embedded displays together, enforced by requirePixelBudget.
     */
    const val MAX_TOTAL_PIXELS = 10_368_000L

    fun displayFlags(sdkInt: Int, alwaysUnlocked: Boolean = false): Int =
        DesktopModePolicy.displayFlags(DesktopModePolicy.ANDROID_DESKTOP, sdkInt, alwaysUnlocked)

    /**
     * Because this uses check, a missing desktop or a displayId of 0 or less throws
     * IllegalStateException rather than IllegalArgumentException.
     */
    fun requireParent(mode: Int, displayId: Int) {
        check(mode == DesktopModePolicy.ANDROID_DESKTOP && displayId > 0) {
            "Виджет доступен только на активном рабочем столе HeadSwap"
        }
    }

    fun requireSize(width: Int, height: Int, density: Int) {
        requireDimensions(width, height)
        require(density in 96..MAX_DENSITY) { "Плотность виджета должна быть от 96 до $MAX_DENSITY DPI" }
    }

    fun requireDimensions(width: Int, height: Int) {
        require(width in 128..MAX_WIDTH && height in 128..MAX_HEIGHT) {
            "Размер виджета должен быть 128–$MAX_WIDTH × 128–$MAX_HEIGHT"
        }
    }

    fun requirePixelBudget(otherPixels: Long, width: Int, height: Int) {
        requireDimensions(width, height)
        // The area is computed as Long and compared with the room left, so neither the
        // multiplication nor adding otherPixels can overflow; with otherPixels 8,294,400 (one
        // 3840×2160 display), a 1920×1080 widget needs 2,073,600 ≤ 2,073,600 and passes.
        require(otherPixels in 0..MAX_TOTAL_PIXELS && width * height.toLong() <= MAX_TOTAL_PIXELS - otherPixels) {
            "Превышен общий размер встроенных экранов"
        }
    }

    fun requireCapacity(existing: Int) {
        // existing is the number already open: 0, 1 or 2 pass and 3 fails, so a fourth widget is
        // refused.
        check(existing in 0 until MAX_CHILDREN) { "Одновременно доступны не более трёх виджетов" }
    }

    fun gemini(packageName: String, className: String): Boolean =
        packageName == GEMINI_PACKAGE && className == GEMINI_CLASS

    /**
     * && binds tighter than ||, so this is true for either of the two listed packages paired with
     * the alias class, or for the gemini component.
     */
    fun assistLaunch(packageName: String, className: String): Boolean =
        (packageName == "com.yandex.searchapp" || packageName == "ru.yandex.searchplugin") &&
            className == "ru.yandex.searchplugin.AssistantActivityAlias" ||
            gemini(packageName, className)

    fun assistAction(packageName: String, className: String): String =
        if (gemini(packageName, className)) ACTION_HANDS_FREE else Intent.ACTION_ASSIST

    private val multiWindowPackages = setOf("org.telegram.messenger", "org.telegram.messenger.web", "org.telegram.messenger.beta")
    private val portraitOrientations = setOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
        ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)

    /**
     * Запуск в multi-window: пакеты из белого списка и портретные активности; при неуказанной
     * ориентации — если портретных активностей в пакете больше половины.
     */
    fun multiWindowLaunch(packageName: String, screenOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, packageOrientations: List<Int> = emptyList()): Boolean =
        packageName in multiWindowPackages || screenOrientation in portraitOrientations ||
            screenOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED &&
            packageOrientations.count { it in portraitOrientations } * 2 > packageOrientations.size

    /**
     * Any failure, such as an unknown package, and a null activities array both give an empty
     * list, and with an empty list the majority rule in multiWindowLaunch is false.
     */
    fun packageOrientations(pm: PackageManager, packageName: String): List<Int> = runCatching {
        pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities.orEmpty().map { it.screenOrientation }
    }.getOrDefault(emptyList())

    fun describeLaunch(packageName: String, screenOrientation: Int, packageOrientations: List<Int>): String {
        // With orientation unspecified, the majority test is strict: 2 portrait activities out of
        // 4 gives false, 3 out of 5 gives true.
        val multiWindow = multiWindowLaunch(packageName, screenOrientation, packageOrientations)
        val portrait = packageOrientations.count { it in portraitOrientations }
        return "multiWindow=$multiWindow orientation=$screenOrientation portrait=$portrait/${packageOrientations.size}"
    }

    /**
     * The child display must have a positive id that differs from its positive parent's id.
     */
    fun requireChildId(id: Int, parentId: Int) {
        check(parentId > 0 && id > 0 && id != parentId) { "Виджет не получил собственный дополнительный экран" }
    }

    fun requirePackage(packageName: String) {
        require(packagePattern.matches(packageName)) { "Неверный пакет приложения виджета" }
    }

    fun launchCommand(
        id: Int,
        parentId: Int,
        userId: Int,
        packageName: String,
        className: String,
    ): Array<String> {
        requireChildId(id, parentId)
        require(userId >= 0)
        requirePackage(packageName)
        require(classPattern.matches(className)) { "Неверный компонент приложения виджета" }
        // Each value is its own array element rather than part of one command string, and the user
        // and display ids are passed as decimal text.
        return arrayOf(
            "/system/bin/am", "start", "--user", "$userId", "--display", "$id",
            "--windowingMode", "1", "-f", "0x34000000",
            "-a", Intent.ACTION_MAIN, "-c", Intent.CATEGORY_LAUNCHER,
            "-n", "$packageName/$className",
        )
    }
}
