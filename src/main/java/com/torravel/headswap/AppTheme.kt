package com.torravel.headswap

import android.content.Context
import android.content.res.Configuration

import com.torravel.headswap.ui.UiPrefs

/**
 * Тема приложения: SYSTEM/LIGHT/MEDIUM/DARK.
 * wrap() даёт контекст, в котором системный ночной режим заменён на NO/YES.
 * MEDIUM использует ночные ресурсы, а res() подменяет id на их _mid-варианты.
 */
object AppTheme {
    const val SYSTEM = "system"
    const val LIGHT = "light"
    const val MEDIUM = "medium"
    const val DARK = "dark"
    val MODES = listOf(SYSTEM, LIGHT, MEDIUM, DARK)

    // выставляется в wrap(); по нему res() решает, подменять ли id
    @Volatile
    var medium = false
        private set

    // id ресурса → его вариант для MEDIUM
    private val MID: Map<Int, Int> = mapOf(
        R.color.bg to R.color.bg_mid,
        R.color.surf to R.color.surf_mid,
        R.color.surf2 to R.color.surf2_mid,
        R.color.on to R.color.on_mid,
        R.color.on2 to R.color.on2_mid,
        R.color.line to R.color.line_mid,
        R.color.pri to R.color.pri_mid,
        R.color.onpri to R.color.onpri_mid,
        R.color.acc to R.color.acc_mid,
        R.color.pric to R.color.pric_mid,
        R.color.onpric to R.color.onpric_mid,
        R.color.ok to R.color.ok_mid,
        R.color.okc to R.color.okc_mid,
        R.color.onok to R.color.onok_mid,
        R.color.warn to R.color.warn_mid,
        R.color.warnc to R.color.warnc_mid,
        R.color.onwarnc to R.color.onwarnc_mid,
        R.color.err to R.color.err_mid,
        R.color.errc to R.color.errc_mid,
        R.color.onerr to R.color.onerr_mid,
        R.color.ripple to R.color.ripple_mid,
        R.color.radio_tint to R.color.radio_tint_mid,
        R.drawable.switch_thumb to R.drawable.switch_thumb_mid,
        R.drawable.switch_track to R.drawable.switch_track_mid,
        R.drawable.ic_ring_active to R.drawable.ic_ring_active_mid,
    )

    fun get(ctx: Context): String {
        val m = UiPrefs(ctx).theme
        // An unknown or stale stored value falls back to SYSTEM, so callers always get one of
        // MODES.
        return if (m in MODES) m else SYSTEM
    }

    fun set(ctx: Context, mode: String) {
        // An unrecognised mode is stored as SYSTEM, so reads and writes agree on the same
        // fallback.
        UiPrefs(ctx).theme = if (mode in MODES) mode else SYSTEM
    }

    /**
     * Контекст с выбранной яркостью (зовётся из attachBaseContext). LIGHT — uiMode NO,
     * DARK и MEDIUM — uiMode YES; SYSTEM оставляет контекст как есть.
     */
    fun wrap(base: Context): Context {
        val m = get(base)
        // This is set before the SYSTEM early return, so switching back to SYSTEM clears it. res()
        // reads this one global flag, so it follows the most recent wrap() call.
        medium = (m == MEDIUM)
        val ui = when (m) {
            LIGHT -> Configuration.UI_MODE_NIGHT_NO
            DARK -> Configuration.UI_MODE_NIGHT_YES
            MEDIUM -> Configuration.UI_MODE_NIGHT_YES
            else -> return base // system: как ОС
        }
        val cfg = Configuration(base.resources.configuration).apply {
            // Only the night bits are replaced. The UI_MODE_TYPE bits, such as car or television,
            // are kept from the base configuration.
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or ui
        }
        return base.createConfigurationContext(cfg)
    }

    /** Под MEDIUM возвращает _mid-вариант id, если он есть; иначе сам id. */
    fun res(id: Int): Int {
        if (medium) {
            // Ids without an entry in MID pass through unchanged, even under MEDIUM.
            MID[id]?.let { return it }
        }
        return id
    }
}
