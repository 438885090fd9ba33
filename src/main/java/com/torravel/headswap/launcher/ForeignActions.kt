package com.torravel.headswap.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.torravel.headswap.AppLog
import com.torravel.headswap.dex.DexPrefs

/** Режим чужого лаунчера в рабочей области и его навигация. */
object ForeignActions {
    private val model: LauncherModel get() = LauncherModel

    /**
     * Подхватывает выбор из настроек: включает чужой лаунчер, если он выбран
     * и доступен, и выходит из его режима, если нет. Если лаунчер уже показан,
     * [goHome] поднимает его. [displayId] — экран рабочей области.
     */
    fun reload(ctx: Context, displayId: Int, goHome: Boolean) {
        // Другой экран — история недавних и список начинаются заново.
        if (displayId != model.foreignDisplay) {
            model.foreignDisplay = displayId
            model.recentsHistory = emptyList()
            model.recentsOpen = false
        }
        val raw = DexPrefs(ctx).desktopComponent
        // Новый выбор сбрасывает отметку об отказе и историю; об отказе
        // сообщаем один раз на выбор, а не при каждом возврате.
        val fresh = raw != model.foreignSeen
        if (fresh) {
            model.foreignSeen = raw
            model.foreignBroken = null
            model.recentsHistory = emptyList()
        }

        // Выбранная активность должна существовать, быть экспортирована и включена.
        val ref = raw?.let { AppRef.parse(it) }
        val usable = ref != null && desktopUsable(ctx, ref)
        val target = ForeignDesktop.resolve(raw, usable, model.foreignBroken, displayId)
        // Logged only when the choice is new, so repeated reloads with the same unusable launcher
        // report it once.
        if (fresh && raw != null && target == null) {
            AppLog.i(
                "LAUNCHER чужой лаунчер $raw: " +
                    (if (usable) "уже не стартовал на этом экране" else "пакета или входа нет") +
                    ", показываю свой рабочий стол", false,
            )
        }

        val current = model.foreign
        when {
            // Leaves only if foreign mode is on; a null choice means Headswap itself was picked,
            // anything else means the launcher was rejected.
            target == null -> if (current != null) leave(if (raw == null) "выбран Headswap" else "лаунчер недоступен")
            target != current -> {
                AppLog.i(
                    "LAUNCHER чужой лаунчер ${target.key} в окне над панелью навигации",
                    false,
                )
                // The target is stored before home(), which returns early while model.foreign is
                // null.
                model.foreign = target
                model.areaRect = null
                model.area = Area.Home
                home()
            }
            // Reached only when the target is unchanged; a new target has already been raised
            // above.
            goHome -> home()
        }
    }

    /** Есть ли у пакета эта активность входа, экспортирована ли она и включено ли приложение. */
    private fun desktopUsable(ctx: Context, ref: AppRef): Boolean = runCatching {
        // Any package manager exception makes the launcher count as unusable.
        ctx.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(ref.pkg), 0,
        ).any { ri ->
            val ai = ri.activityInfo ?: return@any false
            // Only the exact chosen activity counts, not any launcher entry of the package.
            ComponentName(ai.packageName, ai.name).flattenToString() ==
                ComponentName(ref.pkg, ref.cls).flattenToString() &&
                ai.exported && ai.applicationInfo.enabled
        }
    }.getOrDefault(false)

    /**
     * Поднимает чужой лаунчер в окне рабочей области: запускает его, если в окне
     * другое приложение, иначе обновляет окно. Упавшее окно переподключается.
     */
    fun home() {
        val f = model.foreign ?: return
        model.recentsOpen = false
        // A failed embed is reconnected first, so the start or refresh below targets a live
        // window.
        if (EmbedHost.app.status == EmbedStatus.FAILED) {
            EmbedHost.app.status = EmbedStatus.CONNECTING
            EmbedHost.retry(EmbedHost.app)
        }
        // A different app in the window gets the launcher's label and key; the same app only
        // refreshes.
        if (model.appKey != f.key) {
            model.starting = model.packageLabel(f.pkg)
            model.appKey = f.key
        } else {
            EmbedHost.refresh(EmbedHost.app)
        }
    }

    /** Нажатие кнопки панели навигации. */
    fun press(key: ForeignDesktop.NavKey) {
        AppLog.i("LAUNCHER панель: $key, недавние=${model.recentsOpen}, окно=${EmbedHost.app.pkg}", false)
        when (ForeignDesktop.press(key, model.recentsOpen)) {
            ForeignDesktop.NavStep.BACK_IN_WINDOW -> EmbedHost.back(EmbedHost.app) { backClosed() }
            ForeignDesktop.NavStep.CLOSE_RECENTS -> model.recentsOpen = false
            ForeignDesktop.NavStep.RAISE_LAUNCHER -> {
                // Repeated HOME presses inside the debounce window are ignored.
                if (model.launchDebounce.allow(model.now())) home()
            }
            ForeignDesktop.NavStep.OPEN_RECENTS -> openRecents()
        }
    }

    /** «Назад» закрыл задачу в окне: снимаем запуск и поднимаем лаунчер. */
    fun backClosed() {
        model.launchLock.finish()
        model.starting = null
        home()
    }

    /** Задача в окне пропала — поднимаем лаунчер. */
    fun gone() {
        AppLog.i("LAUNCHER задача в окне пропала (${EmbedHost.app.pkg}), поднимаю лаунчер", false)
        home()
    }

    /**
     * Окно не открылось. Если в нём был сам лаунчер, он отмечается как
     * не стартовавший на этом экране и режим выключается; иначе поднимается лаунчер.
     */
    fun windowFailed() {
        val f = model.foreign ?: return
        when (ForeignDesktop.afterWindowFailed(EmbedHost.app.pkg == f.pkg)) {
            ForeignDesktop.Failed.FALLBACK -> {
                AppLog.i("LAUNCHER чужой лаунчер ${f.key} не стартовал (окно не открылось), показываю свой рабочий стол", false)
                // Stored with the display, so the launcher is rejected on this display only, until
                // the choice changes and reload clears the mark.
                model.foreignBroken = ForeignDesktop.brokenKey(f, model.foreignDisplay)
                leave("окно не открылось")
            }
            ForeignDesktop.Failed.RAISE_LAUNCHER -> home()
        }
    }

    private fun leave(why: String) {
        AppLog.i("LAUNCHER выход из режима чужого лаунчера: $why", false)
        // Clears every piece of foreign-mode state before returning to the own desktop.
        model.foreign = null
        model.areaRect = null
        model.recentsOpen = false
        model.recents = null
        model.starting = null
        model.launchLock.finish()
        model.appKey = null
        model.home()
    }

    private fun openRecents() {
        val f = model.foreign ?: return
        // The old list is dropped at once, so a stale one is not shown while task packages load.
        model.recents = null
        model.recentsOpen = true
        // Пакеты задач на экране дополняют историю; null — задачи неизвестны.
        EmbedHost.taskPackages(EmbedHost.app) { running ->
            running?.let { model.recentsHistory = ForeignDesktop.mergeHistory(model.recentsHistory, it) }
            // A null result is passed as unknown tasks, which lets recents fall back to the whole
            // catalog.
            model.recents = ForeignDesktop.recents(model.recentsHistory, running != null, f.pkg, model.catalog)
            AppLog.i(
                "LAUNCHER недавние: задач на экране=${running?.size ?: "неизвестно"}, " +
                    "в списке=${model.recents?.size}",
                false,
            )
        }
    }

    /** Открыть приложение из списка недавних в окне рабочей области. */
    fun openRecent(ref: AppRef) {
        model.recentsOpen = false
        // The list closes even when the debounce rejects the tap.
        if (!model.launchDebounce.allow(model.now())) return
        // The opened package moves to the front of the history.
        model.recentsHistory = ForeignDesktop.mergeHistory(model.recentsHistory, listOf(ref.pkg))
        AppLog.i("LAUNCHER недавние: открываю ${ref.key}", false)
        // Приложение уже в окне — достаточно обновить окно.
        if (model.appKey == ref.key) {
            EmbedHost.refresh(EmbedHost.app)
        } else {
            // Falls back to the package name when there is no label.
            model.starting = model.label(ref) ?: ref.pkg
            model.appKey = ref.key
        }
    }
}
