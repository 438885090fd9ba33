/*
 * Creates secondary displays for a desktop session and for embedded child widgets, and launches
 * activities onto them. Each display comes first from the input gateway as a device display tied
 * to a fresh Binder token; if that yields nothing, it comes from a local DisplayManager virtual
 * display. Input, resizing and task queries reach the gateway only for display ids held in
 * inputLeases, and resize and unregister also need the exact token stored at registration. A
 * parent display must be registered before any of its children, and before input or task queries
 * on it can succeed; unregisterDisplay ends that lease.
 */
package com.torravel.headswap.dex

import android.app.ActivityManager
import android.app.ActivityOptions
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.InputEvent
import android.view.Surface

/**
 * Implements DesktopRuntimeAccess over two routes: the system DisplayManager for local displays,
 * and inputGateway for device displays, input injection and task queries.
 */
internal class DelegatedDesktopRuntime(
    private val context: Context,
    private val inputGateway: IDelegatedInputGateway,
) : DesktopRuntimeAccess {
    /**
     * Fails at construction if DisplayManager is unavailable, so later display calls can use it
     * without a null check.
     */
    private val displays = checkNotNull(context.getSystemService(DisplayManager::class.java))
    /**
     * Maps a registered display id to its registration token; membership decides which displays
     * accept input, child registration and task queries.
     */
    private val inputLeases = HashMap<Int, IBinder>()
    // Результат запроса fullscreen-режима пишем в лог только один раз.
    @Volatile private var fullscreenLogged = false

    override fun createDisplay(surface: Surface, width: Int, height: Int, density: Int, mode: Int): OwnedDisplay {
        // Mode validation runs before any display exists, so a failure there leaves nothing to
        // release.
        DelegatedDesktopPolicy.requireMode(mode)
        val name = "HeadSwap ${DesktopModePolicy.label(mode)}"
        // Only ANDROID_DESKTOP tries the gateway display first. If that returns null, it falls through to a
        // local virtual display with the same name.
        if (mode == DesktopModePolicy.ANDROID_DESKTOP) {
            // The gateway path passes false as the last displayFlags argument, while the local
            // fallback passes canKeepUnlocked(context), so the two routes may get different flags
            // for the same mode.
            deviceDisplay(
                surface,
                name,
                width,
                height,
                density,
                DesktopModePolicy.displayFlags(mode, Build.VERSION.SDK_INT, false),
            )?.let { return it }
        }
        // Reached for every mode other than ANDROID_DESKTOP, and for ANDROID_DESKTOP when
        // deviceDisplay returned null; a null from createVirtualDisplay becomes an exception
        // instead of a null result.
        return displays.createVirtualDisplay(
            name,
            width,
            height,
            density,
            surface,
            DesktopModePolicy.displayFlags(mode, Build.VERSION.SDK_INT, DelegatedDesktopAccess.canKeepUnlocked(context)),
        )?.let(::LocalDisplay)
            ?: error("Android отклонил доверенный виртуальный экран")
    }

    // Экран через шлюз устройства; при любой ошибке возвращает null, чтобы вызывающий
    // перешёл на обычный виртуальный экран.
    private fun deviceDisplay(
        surface: Surface,
        name: String,
        width: Int,
        height: Int,
        density: Int,
        flags: Int,
    ): OwnedDisplay? {
        // Without VDM support no gateway call is made at all.
        if (!VdmDesktop.supported) return null
        // One new Binder per display goes both to the gateway and to GatewayDisplay, so both sides
        // hold the same token for this display.
        val token = Binder()
        // A thrown gateway error becomes -1, which the next check treats like any other
        // non-positive id.
        val displayId = runCatching {
            inputGateway.createDeviceDisplay(surface, name, width, height, density, flags, token)
        }.getOrDefault(-1)
        // Ids of 0 and below are refused, matching the rule elsewhere in this class that the main
        // display is never a target.
        if (displayId <= 0) return null
        // If wrapping the id fails, for example because the display is not visible in this
        // process, the gateway display is released. The null result then sends the caller to the
        // local path.
        return runCatching { GatewayDisplay(inputGateway, displayId, token, displays) }
            .onFailure { e ->
                Log.w("HeadSwap", "VDM display $displayId not visible in :delegated", e)
                runCatching { inputGateway.releaseDeviceDisplay(displayId) }
            }
            .getOrNull()
    }

    /**
     * Follows the same order as createDisplay, gateway first and then a local virtual display, but
     * with no mode check and a fixed widget name.
     */
    override fun createChildDisplay(surface: Surface, width: Int, height: Int, density: Int): OwnedDisplay =
        deviceDisplay(
            surface, "HeadSwap navigator widget",
            width, height, density,
            EmbeddedDisplayPolicy.displayFlags(Build.VERSION.SDK_INT, false),
        )
            ?: displays.createVirtualDisplay(
                "HeadSwap navigator widget",
                width,
                height,
                density,
                surface,
                EmbeddedDisplayPolicy.displayFlags(Build.VERSION.SDK_INT, DelegatedDesktopAccess.canKeepUnlocked(context)),
            )?.let(::LocalDisplay)
            ?: error("Android отклонил экран виджета")

    override fun inject(event: InputEvent, id: Int, actionButton: Int) {
        // The id must be positive and leased; the stored lease token is forwarded, not one
        // supplied by the caller.
        if (id <= 0) error("Ввод на основной экран запрещён")
        inputGateway.injectInput(
            id,
            inputLeases[id] ?: error("Экран ввода уже закрыт"),
            event,
            actionButton,
        )
    }

    override fun registerParentDisplay(
        id: Int,
        token: IBinder,
        width: Int,
        height: Int,
    ) {
        // A second registration of the same id throws, so each display holds at most one token.
        if (id <= 0 || id in inputLeases) error("Неверный собственный экран ввода")
        inputLeases[id] = token
        inputGateway.registerParent(id, token, width, height)
    }

    override fun registerChildDisplay(
        parentId: Int,
        id: Int,
        token: IBinder,
        width: Int,
        height: Int,
    ) {
        EmbeddedDisplayPolicy.requireChildId(id, parentId)
        // A child needs a live parent lease and a free id of its own. For example, registering
        // child 5 under parent 3 fails if 3 was unregistered or if 5 already holds a lease.
        if (parentId !in inputLeases || id in inputLeases) {
            error("Родительский экран ввода уже закрыт")
        }
        inputLeases[id] = token
        inputGateway.registerChild(parentId, id, token, width, height)
    }

    override fun resizeRegisteredDisplay(
        id: Int,
        token: IBinder,
        width: Int,
        height: Int,
    ) {
        // An unknown id yields null, which never equals a token, so resizing an unregistered
        // display throws.
        if (inputLeases[id] != token) error("Экран ввода уже закрыт")
        inputGateway.resizeDisplay(id, token, width, height)
    }

    override fun unregisterDisplay(id: Int, token: IBinder) {
        // Unlike resize, a wrong or unknown token returns quietly, so a repeated unregister is a
        // no-op and a stale token cannot drop a newer lease.
        if (inputLeases[id] != token) return
        inputLeases.remove(id)
        inputGateway.unregisterDisplay(id, token)
    }

    override fun launchDesktop(mode: Int, id: Int) {
        // The component comes from DelegatedDesktopPolicy; desktop launches skip the launcher
        // check and never use the assist action.
        val component = DelegatedDesktopPolicy.desktopComponent(mode, id, context.packageName)
        launch(
            id,
            ComponentName(component.packageName, component.className),
            ownActivity = component.ownActivity,
            requireLauncher = false,
            assist = false,
        )
    }

    override fun launchChild(
        parentId: Int,
        id: Int,
        packageName: String,
        className: String,
    ) {
        // Номер пользователя Android из uid приложения.
        val userId = context.applicationInfo.uid / 100_000
        EmbeddedDisplayPolicy.launchCommand(
            id,
            parentId,
            userId,
            packageName,
            className,
        )
        // A relative name such as ".Main" in package com.x becomes com.x.Main; a fully qualified
        // name passes unchanged.
        val safeClassName = if (className.startsWith('.')) packageName + className else className
        // An assist launch drops the launcher requirement and uses an assist-specific action
        // instead of ACTION_MAIN.
        val assist = EmbeddedDisplayPolicy.assistLaunch(packageName, safeClassName)
        launch(
            id,
            ComponentName(packageName, safeClassName),
            ownActivity = false,
            requireLauncher = !assist,
            assist = assist,
        )
    }

    private fun launch(
        displayId: Int,
        component: ComponentName,
        ownActivity: Boolean,
        requireLauncher: Boolean,
        assist: Boolean = false,
    ) {
        // Unlike the error() calls elsewhere, require throws IllegalArgumentException here.
        require(displayId > 0) { "Запуск на основном экране запрещён" }
        val packageManager = context.packageManager
        // For an unknown component, getActivityInfo throws NameNotFoundException, which reaches
        // the caller.
        val info = packageManager.getActivityInfo(component, 0)
        // Неэкспортированную Activity разрешаем только как собственную: тот же пакет и тот же uid.
        val explicitOwnComponent = ownActivity &&
            info.applicationInfo.uid == context.applicationInfo.uid &&
            component.packageName == context.packageName
        // A disabled app always fails this check, and a non-exported activity passes only as the
        // caller's own component.
        if (!info.applicationInfo.enabled || (!info.exported && !explicitOwnComponent)) {
            error("Приложение рабочего стола отключено или не разрешает внешний запуск")
        }
        // At least one CATEGORY_LAUNCHER activity of the package must match this exact class and
        // be exported and enabled; otherwise the launch is refused.
        if (requireLauncher && packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(component.packageName),
                0,
            ).any { resolved ->
                val activity = resolved.activityInfo
                activity != null &&
                    activity.packageName == component.packageName &&
                    activity.name == component.className &&
                    activity.exported &&
                    activity.applicationInfo.enabled
            }.not()
        ) {
            error("Виджет принимает только доступное приложение из списка запуска")
        }
        val action = if (assist) {
            EmbeddedDisplayPolicy.assistAction(component.packageName, component.className)
        } else {
            Intent.ACTION_MAIN
        }
        val intent = Intent(action)
            .setComponent(component)
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
        // The launcher category is added only when the launcher check ran, so the intent matches
        // how the target was validated.
        if (requireLauncher) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // ActivityManager is asked before starting, and a refusal throws before startActivity is
        // reached.
        check(
            context.getSystemService(ActivityManager::class.java)!!
                .isActivityStartAllowedOnDisplay(context, displayId, intent),
        ) { "Android не разрешил запуск приложения на собственном экране" }
        // Для чужих приложений ориентации пакета решают, запускать ли его в режиме multi-window.
        val orientations = if (ownActivity) {
            emptyList()
        } else {
            EmbeddedDisplayPolicy.packageOrientations(packageManager, component.packageName)
        }
        // The caller's own activities always launch fullscreen; other apps launch multi-window
        // only when multiWindowLaunch approves, and fullscreen otherwise.
        val options = if (
            ownActivity ||
            !EmbeddedDisplayPolicy.multiWindowLaunch(
                component.packageName,
                info.screenOrientation,
                orientations,
            )
        ) {
            fullscreenOptions(displayId).toBundle()
        } else {
            // On this path the windowing mode is written straight into the options bundle under
            // the policy key, without reflection.
            ActivityOptions.makeBasic().setLaunchDisplayId(displayId).toBundle().also {
                it.putInt(EmbeddedDisplayPolicy.KEY_LAUNCH_WINDOWING_MODE, EmbeddedDisplayPolicy.WINDOWING_MULTI_WINDOW)
            }
        }
        context.startActivity(intent, options)
    }

    // Просим Fullscreen через скрытый метод ActivityOptions (рефлексией) и launch-bounds по размеру
    // экрана. Ошибка рефлексии не прерывает запуск; её результат один раз пишется в лог.
    private fun fullscreenOptions(displayId: Int): ActivityOptions {
        val options = ActivityOptions.makeBasic().setLaunchDisplayId(displayId)
        val windowingResult = runCatching {
            ActivityOptions::class.java
                .getMethod("setLaunchWindowingMode", Int::class.javaPrimitiveType)
                .invoke(options, 1)
        }
        // Bounds use the display's real size, so a 1920x1080 display gets Rect(0, 0, 1920, 1080).
        // A missing display or a zero size leaves the bounds unset.
        displays.getDisplay(displayId)?.let { display ->
            val size = Point(); display.getRealSize(size)
            if (size.x > 0 && size.y > 0) options.setLaunchBounds(Rect(0, 0, size.x, size.y))
        }
        // Only the first call logs; it prints "ok" on success and otherwise the exception's simple
        // class name.
        if (!fullscreenLogged) {
            fullscreenLogged = true
            val windowingMode = if (windowingResult.isSuccess) {
                "ok"
            } else {
                windowingResult.exceptionOrNull()?.javaClass?.simpleName
            }
            Log.i("HeadSwap", "DESKTOP launch fullscreen windowingMode=$windowingMode")
        }
        return options
    }

    // Запросы о задачах экрана проходят только при живой записи в inputLeases.
    override fun childTaskState(id: Int, packageName: String): Int {
        if (id <= 0) error("Проверка основного экрана запрещена")
        // An unregistered id returns -1 instead of throwing, unlike inject.
        val token = inputLeases[id] ?: return -1
        return inputGateway.childTaskState(id, token, packageName)
    }

    override fun childTaskPackages(id: Int): List<String>? {
        if (id <= 0) error("Проверка основного экрана запрещена")
        val token = inputLeases[id] ?: return null
        // A null from the gateway stays null; any other result is copied into a List.
        return inputGateway.childTaskPackages(id, token)?.toList()
    }

    override fun childFullscreen(id: Int, packageName: String): Int {
        if (id <= 0) error("Проверка основного экрана запрещена")
        // The same lease rule applies here: without a live entry the answer is -1, and the gateway
        // is not asked.
        val token = inputLeases[id] ?: return -1
        return inputGateway.childFullscreen(id, token, packageName)
    }
}
