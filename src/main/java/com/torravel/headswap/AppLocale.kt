package com.torravel.headswap

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/** In-app language picker for the UI. "system" follows the OS; a tag forces that locale. */
object AppLocale {
    private const val PREFS = "app_locale"
    private const val KEY = "tag"
    const val SYSTEM = "system"
    // Lang tags in the picker.
    val TAGS = listOf(SYSTEM, "en", "ru", "ar", "fr", "zh-CN")
    /**
     * Matched against the primary language only, so the picker's "zh-CN" counts through "zh".
     */
    private val GLOBAL_APPS_LANGS = setOf("ar", "fr", "zh")

    /** Primary language subtag of a tag. */
    internal fun languageOf(tag: String?): String? = tag?.let { Locale.forLanguageTag(it).language }

    /** Routes on *language* (zh/ar), not exact tag zh-CN — so zh-tw still counts as zh. */
    internal fun usesGlobalAppsForLanguage(tag: String?): Boolean = languageOf(tag) in GLOBAL_APPS_LANGS

    /** Only `zh` (any region) uses the Chinese apps. */
    internal fun usesChineseAppsForLanguage(tag: String?): Boolean = languageOf(tag) == "zh"

    private fun uiLanguage(ctx: Context): String? {
        // On API 33+ the resource configuration already carries the per-app locale set through
        // LocaleManager. Older versions read our stored tag, and "system" falls back to the device
        // locale.
        if (Build.VERSION.SDK_INT >= 33) return ctx.resources.configuration.locales[0]?.language
        val s = stored(ctx)
        return if (s == SYSTEM) Resources.getSystem().configuration.locales[0]?.language else s
    }

    fun usesGlobalApps(ctx: Context): Boolean = usesGlobalAppsForLanguage(uiLanguage(ctx))
    fun usesChineseApps(ctx: Context): Boolean = usesChineseAppsForLanguage(uiLanguage(ctx))

    val needsRecreate: Boolean get() = Build.VERSION.SDK_INT < 33 // pre-13 needs UI rebuild

    /**
     * Only the locale handed to the system gets the extension. The stored tag stays plain "ar", so
     * picker matching still works.
     */
    private fun applyTag(tag: String): String =
        if (tag == "ar") "ar-u-nu-latn" else tag // Western digits

    /** Current picker tag: from the system on API 33+, else from our prefs. system = follow OS. */
    fun get(ctx: Context): String {
        if (Build.VERSION.SDK_INT >= 33) {
            val list = ctx.getSystemService(LocaleManager::class.java)!!.applicationLocales
            if (list.isEmpty) return SYSTEM
            // Any zh locale maps back to the "zh-CN" picker entry. "ar-u-nu-latn" reports language
            // "ar", so it matches the "ar" entry. Other languages show as SYSTEM.
            val tag = list[0].language.let { if (it == "zh") "zh-CN" else it }
            return if (tag in TAGS) tag else SYSTEM
        }
        return stored(ctx)
    }

    private fun stored(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, SYSTEM) ?: SYSTEM

    fun set(ctx: Context, tag: String) {
        // Tags not in the picker are stored and applied as SYSTEM.
        val t = if (tag in TAGS) tag else SYSTEM
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.getSystemService(LocaleManager::class.java)!!
                .applicationLocales =
                if (t == SYSTEM) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(applyTag(t))
        }
        // persist on all SDKs
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, t).apply()
    }

    /**
     * Attach the chosen (or system) locale so our UI strings use it — API 33+ follows the
     * system, older versions use our own storage. Returns [base] when no change is needed.
     */
    fun wrap(base: Context): Context {
        // On API 33+ the system applies the chosen locale itself, so only the Arabic-digits
        // adjustment is left.
        val tag = if (Build.VERSION.SDK_INT >= 33) SYSTEM else stored(ctx = base)
        val locale = if (tag == SYSTEM) latnDigits(base.resources.configuration.locales[0])
                     else Locale.forLanguageTag(applyTag(tag))
        // Null means the device locale needs no digit change.
        val target = locale ?: return base
        // Skips creating a new context when the locale already matches.
        if (target == base.resources.configuration.locales[0]) return base

        val config = Configuration(base.resources.configuration)
        config.setLocales(LocaleList(target))
        return base.createConfigurationContext(config)
    }

    /** Latin digits when the device locale is "ar" with default numbering. */
    private fun latnDigits(loc: Locale?): Locale? {
        if (loc == null || loc.language != "ar") return null
        // An explicit numbering system already in the locale is left alone.
        if (loc.getUnicodeLocaleType("nu") != null) return null // keep system-chosen numbering
        return Locale.Builder().setLocale(loc).setUnicodeLocaleKeyword("nu", "latn").build()
    }
}
