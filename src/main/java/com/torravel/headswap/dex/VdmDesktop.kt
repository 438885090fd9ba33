package com.torravel.headswap.dex

import android.content.Context
import android.os.Build

/**
 * Режим рабочего стола через VDM-хост: проверка поддержки, диагностика настроек отладки,
 * группа дисплея и флаги дисплеев, создаваемых хостом.
 */
object VdmDesktop {
    /** UID shell. */
    const val SHELL_UID = 2000

    // Ключи обмена с шелл-хостом.
    const val METHOD = "vdm_host"
    /** Ключ ответного Binder'а клиента в extras. */
    const val EXTRA_CLIENT = "client"
    const val EXTRA_STATUS = "status"
    const val EXTRA_ACCEPTED = "accepted"
    const val EXTRA_HOST = "host"

    /** Метод отчёта шелл-хоста о состоянии. */
    const val METHOD_REPORT = "vdm_report"

    const val START_FROM_BACKGROUND = "android.permission.START_ACTIVITIES_FROM_BACKGROUND"

    /** Минимальный SDK (Android 17). */
    const val MIN_SDK = 37

    /**
     * Volatile because `supported` may read it on other threads. It stays false until loadOptIn
     * runs, so until then only the SDK level decides support.
     */
    @Volatile var hostOnAndroid16 = false

    fun loadOptIn(context: Context) {
        hostOnAndroid16 = activationFlag(context)
    }

    /**
     * The stored preference counts only where VdmHostPolicy allows opt-in for the current SDK;
     * otherwise the result is false.
     */
    fun activationFlag(context: Context): Boolean =
        VdmHostPolicy.optInAvailable(Build.VERSION.SDK_INT) &&
            DexPrefs(context).vdmHostOnAndroid16

    /** Режим возможен на этой версии Android (с учётом включённого хоста на Android 16). */
    val supported: Boolean
        get() = VdmHostPolicy.supported(Build.VERSION.SDK_INT, hostOnAndroid16)

    /**
     * Выключена ли на Samsung системная настройка «Отладка по USB» (`adb_enabled`),
     * когда режим поддерживается.
     */
    fun usbDebugMissing(context: Context): Boolean =
        supported &&
            android.os.Build.MANUFACTURER.equals("samsung", ignoreCase = true) &&
            android.provider.Settings.Global.getInt(
                context.contentResolver, "adb_enabled", 0
            ) == 0

    /** Сырые значения debug-ключей для диагностики одной строкой. */
    fun debugSettingsRaw(context: Context): String {
        val cr = context.contentResolver
        // Any failure becomes "err:<class>" so one unreadable key does not lose the whole line. A
        // key that is absent prints as "null".
        fun get(k: String) = try {
            android.provider.Settings.Global.getString(cr, k)
        } catch (t: Throwable) { "err:${t.javaClass.simpleName}" }
        return "adb_enabled=${get("adb_enabled")} " +
            "adb_wifi_enabled=${get("adb_wifi_enabled")} " +
            "maker=${android.os.Build.MANUFACTURER} sdk=${android.os.Build.VERSION.SDK_INT}"
    }

    /**
     * Группа дисплея [display], прочитанная рефлексией: `Display.getDisplayInfo()` →
     * `DisplayInfo.displayGroupId`. null, если прочитать не удалось.
     */
    fun groupId(display: android.view.Display): Int? = try {
        // Any failure to find the class, method or field, or to call them, ends in null rather
        // than an exception.
        val c = Class.forName("android.view.DisplayInfo")
        val info = c.getConstructor().newInstance().also {
            android.view.Display::class.java.getMethod("getDisplayInfo", c).invoke(display, it)
        }
        c.getField("displayGroupId").getInt(info)
    } catch (_: Throwable) {
        null
    }

    /**
     * Флаги для дисплея хоста: снимает OWN_DISPLAY_GROUP и ALWAYS_UNLOCKED,
     * добавляет DEVICE_DISPLAY_GROUP.
     */
    fun hostFlags(flags: Int): Int =
        (flags and (FLAG_OWN_DISPLAY_GROUP or FLAG_ALWAYS_UNLOCKED).inv()) or FLAG_DEVICE_DISPLAY_GROUP

    /**
     * Example: hostFlags(0x1801) = 0x8001. Bits 0x800 and 0x1000 are cleared, 0x8000 is set and
     * bit 0x1 is kept.
     */
    const val FLAG_OWN_DISPLAY_GROUP = 0x800
    const val FLAG_ALWAYS_UNLOCKED = 0x1000
    const val FLAG_DEVICE_DISPLAY_GROUP = 0x8000
}
