/*
 * Keeps one activation token in private shared preferences and creates it on first use. It also
 * builds the shell and adb commands that carry that token and the APK path. current and regenerate
 * share a lock across all instances, so concurrent callers cannot store different tokens.
 */
package com.torravel.headswap.dex

import android.content.Context

class ActivationToken(context: Context) {
    /**
     * Falls back to the given context when there is no application context.
     */
    private val app = context.applicationContext ?: context
    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored value that fails isValidToken is replaced, not returned.
     */
    fun current(): String = synchronized(LOCK) {
        prefs.getString(KEY, null)
            ?.takeIf(ManualAccessPolicy::isValidToken)
            ?: store(ManualAccessPolicy.newToken())
    }

    fun regenerate(): String = synchronized(LOCK) { store(ManualAccessPolicy.newToken()) }
    /**
     * Reads without the lock and never creates a token, so before the first current or regenerate
     * it compares against a missing value.
     */
    fun matches(given: String?): Boolean =
        ManualAccessPolicy.tokensMatch(prefs.getString(KEY, null), given)

    fun options(audio: Boolean, vdm: Boolean = false): ManualAccessPolicy.Options =
        ManualAccessPolicy.Options(
            audio,
            false,
            app.packageName,
            current(),
            vdm,
        )

    fun shellCommand(audio: Boolean, vdm: Boolean = false): String =
        ManualAccessPolicy.shellCommand(app.applicationInfo.sourceDir, options(audio, vdm))

    fun adbCommand(audio: Boolean, vdm: Boolean = false): String =
        ManualAccessPolicy.adbCommand(app.applicationInfo.sourceDir, options(audio, vdm))

    private fun store(value: String): String {
        // commit writes synchronously. A failed write throws IllegalStateException instead of
        // handing out a token that was never saved.
        check(prefs.edit().putString(KEY, value).commit()) { "Не удалось сохранить токен активации" }
        return value
    }

    private companion object {
        const val PREFS = "headswap_activation"
        const val KEY = "token"
        val LOCK = Any()
    }
}
