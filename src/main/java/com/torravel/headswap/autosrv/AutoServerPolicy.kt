package com.torravel.headswap.autosrv

/** Правила и тексты автозапуска сервера ГУ. */
object AutoServerPolicy {

    const val CONSENT_SKIP = "ждём, пока пользователь пройдёт настройку Android Auto на телефоне"

    /**
     * Причина пропуска запуска для лога, либо null, когда запуск нужен.
     */
    fun skipReason(
        trigger: Trigger,
        prefEnabled: Boolean,
        serviceConnected: Boolean,
        usbAlive: Boolean,
        warmAaSession: Boolean,
        lastLocked: Boolean,
        startPending: Boolean = false,
        consentHold: Boolean = false,
    ): String? {
        // Checked before every trigger, BUTTON included.
        if (!serviceConnected) return "служба спецвозможностей не подключена"
        when (trigger) {
            // A button press ignores the preference, USB state and consent hold.
            Trigger.BUTTON -> {}
            Trigger.USB_ATTACH -> {
                if (!prefEnabled) return "автозапуск выключен в настройках"
                // The first matching check wins, so the order decides which reason is logged.
                if (warmAaSession) return "жива тёплая AA-сессия, не трогаю"
                if (!usbAlive) return "USB уже отключён"
            }
            Trigger.AFTER_SESSION -> {
                if (!prefEnabled) return "автозапуск выключен в настройках"
                if (!usbAlive) return "USB отключён, сервер перезапускать некому"
                // USB_ATTACH does not check the consent hold; only AFTER_SESSION and RETRY do.
                if (consentHold) return AutoServerPolicy.CONSENT_SKIP
            }
            Trigger.RETRY -> {
                if (!prefEnabled) return "автозапуск выключен в настройках"
                if (!usbAlive) return "USB отключён"
                if (consentHold) return AutoServerPolicy.CONSENT_SKIP
                // Повтор нужен, только если прошлая попытка упёрлась в блокировку или запуск ещё ожидается.
                if (!lastLocked && !startPending) return "прошлая попытка не упёрлась в блокировку"
            }
        }
        return null
    }

    /** Текст статуса на время прогона. */
    fun runningText(trigger: Trigger): String =
        if (trigger == Trigger.AFTER_SESSION) "Android Auto отключился, перезапускаю сервер ГУ..."
        else "Запускаю сервер ГУ..."

    /** Текст статуса по исходу прогона. */
    fun resultText(trigger: Trigger, result: AutoResult): String = when (result) {
        AutoResult.OK -> "Android Auto: жду кадр..."
        AutoResult.LOCKED -> "Разблокируйте телефон"
        AutoResult.CONSENT -> "Завершите настройку Android Auto на телефоне"
        else -> if (trigger == Trigger.AFTER_SESSION)
            "Android Auto отключился, перезапустите сервер ГУ"
        else "Запустите сервер ГУ в Android Auto"
    }

    // После сессии ждём исхода дольше.
    fun waitMs(trigger: Trigger): Long =
        if (trigger == Trigger.AFTER_SESSION) 12_000L else 8_000L

    /** Есть ли наша служба в списке ENABLED_ACCESSIBILITY_SERVICES. */
    fun isListed(setting: String?, pkg: String, cls: String): Boolean {
        // Null or empty settings mean nothing is enabled.
        if (setting.isNullOrEmpty()) return false
        val full = "$pkg/$cls"
        // Компонент, класс которого начинается с имени пакета, может быть записан как
        // «pkg/.Cls». Поддерживаем обе формы.
        val shortForm = "$pkg/." + cls.removePrefix("$pkg.")
        // The setting is a colon-separated list, compared without regard to case.
        return setting.split(':').any {
            it.equals(full, ignoreCase = true) || it.equals(shortForm, ignoreCase = true)
        }
    }
}
