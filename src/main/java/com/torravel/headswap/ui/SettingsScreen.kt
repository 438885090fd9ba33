package com.torravel.headswap.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.torravel.headswap.AppLocale
import com.torravel.headswap.AppLog
import com.torravel.headswap.AppTheme
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.aa.EqPreset
import com.torravel.headswap.aa.MicMode
import com.torravel.headswap.aa.VideoMode
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.update.UpdatePrefs
import com.torravel.headswap.update.Updater

class SettingsScreen(host: MainActivity) : Screen(host) {
    private val aa = AaPrefs(ctx)
    private val summaries = HashMap<SettingsSection, TextView>()

    override val view: View = run {
        val column = ctx.vbox(12).apply { pad(ctx, 16, 4, 16, 16) }

        // Плоское меню секций: одна «карточка» со строками-переходами на детальные экраны
        val nav = ctx.card()
        // Dividers go between rows only, never above the first one.
        SettingsSection.menu().forEachIndexed { i, s ->
            if (i > 0) nav.addView(ctx.divider())
            nav.addView(sectionRow(s))
        }
        column.addView(nav, lp(MATCH_PARENT, WRAP_CONTENT))

        column.addView(ctx.sectionTitle(ctx.getString(R.string.set_help)))
        val help = ctx.card()
        help.addView(link(R.drawable.ic_report, ctx.getString(R.string.set_report_title),
            ctx.getString(R.string.set_report_note)) { LogShare.shareReport(ctx) })
        help.addView(ctx.divider())
        help.addView(link(R.drawable.ic_alert, ctx.getString(R.string.diag_settings_item))
            { host.showDiag() })
        help.addView(ctx.divider())
        help.addView(link(R.drawable.ic_refresh_btn, ctx.getString(R.string.set_rerun_setup))
            { host.showOnboarding(rerun = true) })
        help.addView(ctx.divider())
        help.addView(link(R.drawable.ic_check, ctx.getString(R.string.set_check_ready))
            { host.showOnboarding(checklist = true) })
        help.addView(ctx.divider())
        help.addView(link(R.drawable.ic_terminal, ctx.getString(R.string.set_for_devs),
            chevron = true) { host.showDev() })
        help.addView(ctx.divider())
        help.addView(link(R.drawable.ic_logo, ctx.getString(R.string.about_title),
            ctx.getString(R.string.about_note)) { host.showAbout() })
        column.addView(help, lp(MATCH_PARENT, WRAP_CONTENT))

        // The weighted spacer pushes the footer and support button to the bottom, keeping at least
        // 12dp above them.
        column.addView(View(ctx), lp(MATCH_PARENT, ctx.dp(12), 1f))
        // If the package lookup fails, the footer shows "?" instead of the version.
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            "?"
        }
        column.addView(ctx.text(ctx.getString(R.string.set_footer, version), 13f, 400,
            ctx.clr(R.color.on2)).apply { gravity = Gravity.CENTER }, lp(MATCH_PARENT, WRAP_CONTENT))

        val support = supportButton()
        column.addView(support, LinearLayout.LayoutParams(WRAP_CONTENT, ctx.dp(44))
            .margins(ctx, 0, 12, 0, 8).apply { gravity = Gravity.CENTER_HORIZONTAL })

        // This runs after all rows are built, so the screen first appears with filled summaries.
        refreshSummaries()
        scaffold(ctx, ctx.getString(R.string.set_title), { host.back() }, column)
    }

    /**
     * Summaries are refreshed on show, on every tick and after a permission answer, because mode,
     * mic and wireless state change outside this screen.
     */
    override fun onShow() = refreshSummaries()
    override fun tick() = refreshSummaries()
    override fun onPermissionResult() = refreshSummaries()

    /** Строка-переход на детальный экран секции: свой заголовок + живая сводка (summary
     *  обновляется в [refreshSummaries]). */
    private fun sectionRow(s: SettingsSection): View {
        val summary = ctx.text("", 14f, 400, ctx.clr(R.color.on2))
            .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        // The view is registered here so refreshSummaries can find it; rows must exist before the
        // first refresh.
        summaries[s] = summary
        return ctx.hbox(14).apply {
            pad(ctx, 14, 12, 12, 12)
            minimumHeight = ctx.dp(76)
            background = ctx.rippleBg(null, 0)
            isClickable = true
            setOnClickListener { host.showSettingsSection(s) }
            // Иконка в тонированном контейнере: контейнер 44, глиф 22 по центру
            addView(FrameLayout(ctx).apply {
                background = ctx.shape(ctx.clr(R.color.pric), 14)
                addView(ctx.icon(s.iconRes, 22, ctx.clr(R.color.acc)),
                    FrameLayout.LayoutParams(ctx.dp(22), ctx.dp(22), Gravity.CENTER))
            }, ctx.lpDp(ctx.dp(44), 44))
            addView(ctx.vbox(2).apply {
                addView(ctx.text(ctx.getString(s.titleRes), 17f, 500))
                addView(summary)
            }, lp(0, WRAP_CONTENT, 1f))
            addView(ctx.icon(R.drawable.ic_chevron, 20, ctx.clr(R.color.on2)))
        }
    }

    /** Живые сводки на строках подразделов. Вызывается при показе экрана, по [tick]
     *  и после ответа на запрос разрешений; текст меняется, только если он изменился. */
    private fun refreshSummaries() {
        val c = ctx

        fun set(context: Context, section: SettingsSection, s: String,
            color: Int = R.color.on2) {
            // Sections without a row in the menu have no summary view and are skipped.
            val view = summaries[section] ?: return
            // Текст трогаем, только если он действительно изменился
            if (view.text.toString() != s) view.text = s
            // The colour is applied on every pass, so a section returns to on2 once its warning
            // clears.
            view.setTextColor(context.clr(color))
        }

        // Desktop is judged on the effective bridge mode for this SDK level, not the stored
        // preference, so the summary matches what will actually run; the activation state also
        // picks the line's colour.
        if (BridgeMode.effective(aa.bridgeMode, Build.VERSION.SDK_INT) == BridgeMode.DESKTOP) {
            val (adbActive, adbColor) = c.desktopActivation()
            set(c, SettingsSection.MODE,
                c.getString(R.string.bm_sum_state, c.getString(R.string.bm_desktop), adbActive),
                adbColor)
        } else {
            set(c, SettingsSection.MODE, c.getString(R.string.bm_aa))
        }

        val lang = LANGS.firstOrNull { it.first == AppLocale.get(c) }
            ?.let { c.getString(it.second) } ?: c.getString(R.string.lang_system)
        val theme = THEMES.find { it.first == AppTheme.get(c) }
            ?.second?.let(c::getString) ?: c.getString(R.string.theme_system)
        set(c, SettingsSection.APPEARANCE,
            c.getString(R.string.set_sum_appearance, lang, theme))

        val videoFormatName = c.getString(
            if (aa.transcode) R.string.set_transcode_title else R.string.set_direct_title)
        val sizeName = aa.videoGeometry.effective(aa.transcode).let { geometry ->
            if (geometry is VideoMode) c.getString(geometry.titleRes) else geometry.outLabel
        }
        // A density of 0 adds no part, and neither does desktop mode, which ignores it;
        // listOfNotNull drops the null so no empty segment or stray separator appears.
        val densityName = aa.aaDensity.takeIf { it != 0 && BridgeMode.effective(aa.bridgeMode,
            Build.VERSION.SDK_INT) != BridgeMode.DESKTOP }?.let {
                c.getString(R.string.set_sum_density, it) }
        set(c, SettingsSection.VIDEO, listOfNotNull(
            videoFormatName, sizeName, densityName,
            c.getString(aa.fpsSetting.titleRes),
        ).joinToString(" \u00b7 "))

        // A missing microphone permission replaces the whole sound summary and is shown in the
        // warning colour.
        if (c.micMissing(aa)) set(c, SettingsSection.SOUND,
            c.getString(R.string.mic_no_permission), R.color.warn)
        else {
            val mic = c.getString(R.string.set_sum_mic,
                MICS.first { it.first == aa.micMode }.second.let(c::getString))
            set(c, SettingsSection.SOUND, listOfNotNull(
                if (aa.usbAudio) c.getString(R.string.set_usb_audio_title) else null,
                if (aa.usbAudio && !aa.eq.isFlat())
                    c.getString(R.string.eq_sum, c.eqPresetName(aa.eqPreset)) else null,
                mic,
            ).joinToString(" \u00b7 "))
        }

        val (upSummary, upColor) = c.updateStatus()
        set(c, SettingsSection.UPDATES, upSummary, upColor)

        val profile = CarProfile(c)
        // The name falls back to the MAC address, then to an empty string, so the car line is
        // never null once a profile is set.
        val carName = profile.btName ?: profile.btMac ?: ""
        val carLine = when {
            // With no saved car profile the car part is left out, leaving only the wireless state.
            !profile.isSet() -> null
            // In BOX mode the bare name is shown, without the wl_car_line wrapper.
            WlModePrefs(c).mode == WlMode.BOX -> carName
            else -> c.getString(R.string.wl_car_line, carName)
        }
        set(c, SettingsSection.WIRELESS, listOfNotNull(
            CarLifeState.wireless ?: c.getString(R.string.wl_off), carLine,
        ).joinToString(" \u00b7 "))
    }

    private fun supportButton(): View {
        val c = ctx
        val color = c.clr(R.color.acc)
        return c.hbox(8).apply {
            gravity = Gravity.CENTER
            pad(c, 18, 0, 18, 0)
            background = c.rippleBg(c.shape(0, 22, color, 1.5f), 22)
            isClickable = true
            isFocusable = true
            addView(c.icon(R.drawable.ic_heart, 18, color))
            addView(c.text(c.getString(R.string.set_support), 15f, 600, color))
            setOnClickListener {
                // If no app can open the URL, startActivity throws; the error is only logged.
                try {
                    c.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(c.getString(R.string.set_support_url))))
                } catch (e: Exception) {
                    AppLog.e("поддержка: браузер не открылся: ${e.message}")
                }
            }
        }
    }

    private fun link(
        iconRes: Int, title: String, note: String? = null, chevron: Boolean = false,
        onClick: () -> Unit,
    ): View = ctx.hbox(14).apply {
        pad(ctx, 16, 0, 16, 0)
        background = ctx.rippleBg(null, 0)
        isClickable = true
        setOnClickListener { onClick() }
        addView(ctx.icon(iconRes, 22, ctx.clr(R.color.on2)))
        addView(ctx.text(title, 16f, 500), lp(0, WRAP_CONTENT, 1f))
        if (note != null) addView(ctx.text(note, 13f, 400, ctx.clr(R.color.on2)))
        if (chevron)
            addView(ctx.icon(R.drawable.ic_chevron, 20, ctx.clr(R.color.on2)))
        // The row sets its own fixed 56dp height, so callers add it without layout params.
        layoutParams = ctx.lpDp(MATCH_PARENT, 56)
    }
}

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

/** [scaffold] called on the context, as AboutScreen and DevScreen do. */
@JvmName("scaffoldOn") fun Context.scaffold(title: String, onBack: () -> Unit, body: View) = scaffold(this, title, onBack, body)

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
