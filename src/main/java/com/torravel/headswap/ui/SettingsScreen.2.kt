package com.torravel.headswap.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ScrollView
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.EqPreset
import com.torravel.headswap.aa.MicMode
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.update.UpdatePrefs
import com.torravel.headswap.update.Updater

/**
 * Builds a screen with a fixed 64dp header (back button and title) above a scrolling body that
 * takes all remaining height.
 */
fun scaffold(ctx: Context, title: String, onBack: () -> Unit, body: View) = ctx.vbox().apply {
    addView(ctx.hbox(4).apply {
        pad(ctx, 4, 8, 8, 0)
        addView(ctx.iconButton(R.drawable.ic_back, ctx.clr(R.color.on), ctx.getString(R.string.set_back))
            .apply { setOnClickListener { onBack() } })
        addView(ctx.text(title, 22f, 600))
    }, ctx.lpDp(MATCH_PARENT, 64))
    // Height 0 with weight 1 makes the scroll area fill the space under the header; isFillViewport
    // stretches a short body to that full height.
    addView(ScrollView(ctx).apply {
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(body, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }, lp(MATCH_PARENT, 0, 1f))
}

private val LANGS = listOf(
    "system" to R.string.lang_system,
    "en" to R.string.lang_en,
    "ru" to R.string.lang_ru,
    "ar" to R.string.lang_ar,
    "fr" to R.string.lang_fr,
    "zh-CN" to R.string.lang_zh,
)

private val THEMES = listOf(
    "system" to R.string.theme_system,
    "light" to R.string.theme_light,
    "medium" to R.string.theme_medium,
    "dark" to R.string.theme_dark,
)

private val MICS = listOf(
    Triple(MicMode.CAR, R.string.mic_car_title, R.string.mic_car_sub),
    Triple(MicMode.PHONE, R.string.mic_phone_title, R.string.mic_phone_sub),
    Triple(MicMode.AUTO, R.string.mic_auto_title, R.string.mic_auto_sub),
)

private val EQ_PRESETS = listOf(
    EqPreset.FLAT to R.string.eq_preset_flat,
    EqPreset.BASS to R.string.eq_preset_bass,
    EqPreset.VOCAL to R.string.eq_preset_vocal,
    EqPreset.ROCK to R.string.eq_preset_rock,
    EqPreset.ELECTRONIC to R.string.eq_preset_electronic,
    EqPreset.CUSTOM to R.string.eq_preset_custom,
)

/**
 * Throws NoSuchElementException for a preset missing from EQ_PRESETS, so every new EqPreset needs
 * an entry there.
 */
private fun Context.eqPresetName(p: EqPreset) =
    getString(EQ_PRESETS.first { it.first == p }.second)

/**
 * The when is exhaustive over Status, so a new status must be given a label and colour here.
 */
private fun Context.desktopActivation(): Pair<String, Int> = when (DelegatedDesktopAccess.status(this)) {
    DelegatedDesktopAccess.Status.READY -> getString(R.string.bm_act_on) to R.color.ok
    DelegatedDesktopAccess.Status.PERMISSION_LOST -> getString(R.string.bm_act_lost) to R.color.warn
    DelegatedDesktopAccess.Status.INACTIVE -> getString(R.string.bm_act_off) to R.color.warn
}

/**
 * CAR mode never needs RECORD_AUDIO; any other mode counts as missing until that permission is
 * granted.
 */
private fun Context.micMissing(aa: AaPrefs) = aa.micMode != MicMode.CAR &&
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED

/**
 * Order matters: an active step hides any error, an error hides an available update, and a zero
 * lastCheck is shown as never checked.
 */
private fun Context.updateStatus(): Pair<String, Int> {
    val avail = Updater.available(this); val err = Updater.error
    return when {
        Updater.step == Updater.Step.CHECKING -> getString(R.string.upd_status_checking) to R.color.on2
        // With no available update the version is shown as an empty string.
        Updater.step == Updater.Step.DOWNLOADING -> getString(
            R.string.upd_status_downloading, avail?.version ?: "", Updater.progress,
        ) to R.color.on2
        Updater.step == Updater.Step.INSTALLING -> getString(R.string.upd_status_installing) to R.color.on2
        err != null -> err.get(this) to R.color.warn
        avail != null -> getString(R.string.upd_status_available, avail.version) to R.color.acc
        UpdatePrefs(this).lastCheck > 0L -> getString(R.string.upd_status_latest) to R.color.ok
        else -> getString(R.string.upd_status_never) to R.color.on2
    }
}
