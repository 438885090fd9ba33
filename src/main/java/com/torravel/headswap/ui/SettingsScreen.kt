/*
 * Builds the settings UI in two parts: a menu screen whose section rows show live one-line
 * summaries, with help links and a footer below them, and a detail screen for one section that
 * writes each choice straight to the preference objects. Tapping a menu row calls
 * host.showSettingsSection, which opens the detail screen. That screen clears and redraws its body
 * in build() whenever a choice changes which rows it shows. The host drives both screens through
 * onShow, tick and onPermissionResult. The top-level tables LANGS, THEMES, MICS and EQ_PRESETS
 * pair stored values with labels for both screens.
 */
package com.torravel.headswap.ui

import android.Manifest
import android.app.AlertDialog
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
import android.widget.SeekBar
import android.widget.TextView
import com.torravel.headswap.AppLocale
import com.torravel.headswap.AppLog
import com.torravel.headswap.AppTheme
import com.torravel.headswap.BridgeService
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.aa.EQ_BAND_MAX
import com.torravel.headswap.aa.EQ_BAND_MIN
import com.torravel.headswap.aa.EQ_FREQS
import com.torravel.headswap.aa.EQ_PREAMP_MAX
import com.torravel.headswap.aa.EQ_PREAMP_MIN
import com.torravel.headswap.aa.EqLive
import com.torravel.headswap.aa.EqPreset
import com.torravel.headswap.aa.EqSettings
import com.torravel.headswap.aa.FpsSetting
import com.torravel.headswap.aa.MicMode
import com.torravel.headswap.aa.MusicRate
import com.torravel.headswap.aa.NavChannel
import com.torravel.headswap.aa.VideoMode
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.dex.DesktopPick
import com.torravel.headswap.dex.DexPrefs
import com.torravel.headswap.dex.VideoRangeMode
import com.torravel.headswap.link.car.CarProfile
import com.torravel.headswap.link.car.WlMode
import com.torravel.headswap.link.car.WlModePrefs
import com.torravel.headswap.update.UpdatePrefs
import com.torravel.headswap.update.Updater

/**
 * Menu screen: one card of section rows, one card of help links, then a footer pushed to the
 * bottom. After construction only the summary texts and colors change; the set of rows never does.
 */
class SettingsScreen(host: MainActivity) : Screen(host) {
    private val aa = AaPrefs(ctx)
    /**
     * One summary TextView per menu row, keyed by section. Kotlin runs property initializers in
     * declaration order, so this map must be declared before view, whose block fills it.
     */
    private val summaries = HashMap<SettingsSection, TextView>()

    override val view: View = run {
        val column = ctx.vbox(12).apply { pad(ctx, 16, 4, 16, 16) }

        // Плоское меню секций: одна «карточка» со строками-переходами на детальные экраны
        val nav = ctx.card()
        // Dividers go only between rows, so n sections get n−1 dividers.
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

        // The spacer is at least 12dp high and has weight 1, so it absorbs leftover height and
        // pushes the footer and support button to the bottom when the content is shorter than the
        // screen. This works only because scaffold sets isFillViewport, which stretches the column
        // to the viewport.
        column.addView(View(ctx), lp(MATCH_PARENT, ctx.dp(12), 1f))
        // getPackageInfo throws if the package lookup fails; the footer then shows "?" as the
        // version.
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            "?"
        }
        column.addView(ctx.text(ctx.getString(R.string.set_footer, version), 13f, 400,
            ctx.clr(R.color.on2)).apply { gravity = Gravity.CENTER }, lp(MATCH_PARENT, WRAP_CONTENT))

        column.addView(supportButton(), LinearLayout.LayoutParams(WRAP_CONTENT, ctx.dp(44))
            .margins(ctx, 0, 12, 0, 8).apply { gravity = Gravity.CENTER_HORIZONTAL })

        // The first fill runs here, after every sectionRow call has registered its summary view;
        // run any earlier, set() would find no entries and draw nothing.
        refreshSummaries()
        scaffold(ctx, ctx.getString(R.string.set_title), { host.back() }, column)
    }

    /**
     * All three host callbacks recompute every summary from the current prefs and global state.
     * Because tick also does this, update progress and wireless state stay current while the menu
     * stays open.
     */
    override fun onShow() = refreshSummaries()
    override fun tick() = refreshSummaries()
    override fun onPermissionResult() = refreshSummaries()

    /** Строка-переход на детальный экран секции: свой заголовок + живая сводка (summary
     *  обновляется в [refreshSummaries]). */
    private fun sectionRow(s: SettingsSection): View {
        // Starts empty and is filled by refreshSummaries. It is limited to one line with an end
        // ellipsis, so long summaries do not make the row taller than its content needs.
        val summary = ctx.text("", 14f, 400, ctx.clr(R.color.on2))
            .apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        // Registering the view here is the only way refreshSummaries can reach this row.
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
            // Zero width with weight 1 gives the title and summary all the space between the icon
            // and the chevron.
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

        // Colour is reapplied even when the text is the same, so a summary can switch between
        // normal and warning colour without its text changing.
        fun set(context: Context, section: SettingsSection, s: String,
            color: Int = R.color.on2) {
            // Sections that have no menu row have no entry here and are skipped.
            val view = summaries[section] ?: return
            // Текст трогаем, только если он действительно изменился
            if (view.text.toString() != s) view.text = s
            view.setTextColor(context.clr(color))
        }

        // The mode comes from BridgeMode.effective for the stored mode and the running SDK level,
        // the same test the detail screen's desktop property uses.
        if (BridgeMode.effective(aa.bridgeMode, Build.VERSION.SDK_INT) == BridgeMode.DESKTOP) {
            // In desktop mode the activation word and its colour (ok or warn) come from
            // desktopActivation and are placed into the mode summary.
            val (adbActive, adbColor) = c.desktopActivation()
            set(c, SettingsSection.MODE,
                c.getString(R.string.bm_sum_state, c.getString(R.string.bm_desktop), adbActive),
                adbColor)
        } else {
            set(c, SettingsSection.MODE, c.getString(R.string.bm_aa))
        }

        // The stored locale tag is looked up in LANGS, and an unknown tag falls back to the
        // system-language label. Theme on the next line uses the same pattern with THEMES.
        val lang = LANGS.firstOrNull { it.first == AppLocale.get(c) }
            ?.let { c.getString(it.second) } ?: c.getString(R.string.lang_system)
        val theme = THEMES.find { it.first == AppTheme.get(c) }
            ?.second?.let(c::getString) ?: c.getString(R.string.theme_system)
        set(c, SettingsSection.APPEARANCE,
            c.getString(R.string.set_sum_appearance, lang, theme))

        val videoFormatName = c.getString(
            if (aa.transcode) R.string.set_transcode_title else R.string.set_direct_title)
        // A geometry that is a VideoMode shows its localized title; any other geometry shows its
        // outLabel.
        val sizeName = aa.videoGeometry.effective(aa.transcode).let { geometry ->
            if (geometry is VideoMode) c.getString(geometry.titleRes) else geometry.outLabel
        }
        // The density part appears only with a manual (non-zero) density outside desktop mode.
        // listOfNotNull drops the null, so with auto density the summary has three parts joined by
        // middle dots instead of four.
        val densityName = aa.aaDensity.takeIf { it != 0 && BridgeMode.effective(aa.bridgeMode,
            Build.VERSION.SDK_INT) != BridgeMode.DESKTOP }?.let {
                c.getString(R.string.set_sum_density, it) }
        set(c, SettingsSection.VIDEO, listOfNotNull(
            videoFormatName, sizeName, densityName,
            c.getString(aa.fpsSetting.titleRes),
        ).joinToString(" \u00b7 "))

        // A missing microphone permission replaces the whole sound summary with a warning in the
        // warn colour.
        if (c.micMissing(aa)) set(c, SettingsSection.SOUND,
            c.getString(R.string.mic_no_permission), R.color.warn)
        else {
            // The EQ part is added only when USB audio is on and the curve is not flat. This
            // matches sound(), where the EQ button exists only with USB audio.
            val mic = c.getString(R.string.set_sum_mic,
                MICS.first { it.first == aa.micMode }.second.let(c::getString))
            set(c, SettingsSection.SOUND, listOfNotNull(
                if (aa.usbAudio) c.getString(R.string.set_usb_audio_title) else null,
                if (aa.usbAudio && !aa.eq.isFlat())
                    c.getString(R.string.eq_sum, c.eqPresetName(aa.eqPreset)) else null,
                mic,
            ).joinToString(" \u00b7 "))
        }

        // Uses the same text and colour as the detail screen's update line, both from
        // updateStatus.
        val (upSummary, upColor) = c.updateStatus()
        set(c, SettingsSection.UPDATES, upSummary, upColor)

        // With no car profile set there is no car line. The name falls back from the Bluetooth
        // name to the MAC and then to an empty string. BOX mode shows the bare name; any other
        // mode wraps it in wl_car_line. The line follows the wireless state, or wl_off when
        // CarLifeState.wireless is null.
        val profile = CarProfile(c)
        val carName = profile.btName ?: profile.btMac ?: ""
        val carLine = when {
            !profile.isSet() -> null
            WlModePrefs(c).mode == WlMode.BOX -> carName
            else -> c.getString(R.string.wl_car_line, carName)
        }
        set(c, SettingsSection.WIRELESS, listOfNotNull(
            CarLifeState.wireless ?: c.getString(R.string.wl_off), carLine,
        ).joinToString(" \u00b7 "))
    }

    /**
     * An outlined pill: a ripple over a shape with radius 22 and a 1.5 stroke in the accent
     * colour, with the icon and label in the same colour.
     */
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
                // startActivity throws when no app can handle the view intent. The error is only
                // logged, and nothing visible happens.
                try {
                    c.startActivity(Intent(Intent.ACTION_VIEW,
                        Uri.parse(c.getString(R.string.set_support_url))))
                } catch (e: Exception) {
                    AppLog.e("поддержка: браузер не открылся: ${e.message}")
                }
            }
        }
    }

    /**
     * A help row 56dp high: icon, weighted title/note column and an optional chevron. onClick runs
     * directly on tap.
     */
    private fun link(
        iconRes: Int, title: String, note: String? = null, chevron: Boolean = false,
        onClick: () -> Unit,
    ): View = ctx.hbox(14).apply {
        pad(ctx, 16, 0, 16, 0)
        background = ctx.rippleBg(null, 0)
        isClickable = true
        setOnClickListener { onClick() }
        addView(ctx.icon(iconRes, 22, ctx.clr(R.color.on2)))
        addView(ctx.vbox(2).apply {
            addView(ctx.text(title, 16f, 500))
            if (note != null) addView(ctx.text(note, 13f, 400, ctx.clr(R.color.on2)))
        }, lp(0, WRAP_CONTENT, 1f))
        if (chevron)
            addView(ctx.icon(R.drawable.ic_chevron, 20, ctx.clr(R.color.on2)))
        // The row sets its own layoutParams, which is why the help card adds these rows without
        // passing any.
        layoutParams = ctx.lpDp(MATCH_PARENT, 56)
    }
}

/**
 * A vertical layout with a 64dp header, holding a back button that calls onBack and the title,
 * above a scroll area.
 */
fun scaffold(ctx: Context, title: String, onBack: () -> Unit, body: View) = ctx.vbox().apply {
    addView(ctx.hbox(4).apply {
        pad(ctx, 4, 8, 8, 0)
        addView(ctx.iconButton(R.drawable.ic_back, ctx.clr(R.color.on), ctx.getString(R.string.set_back))
            .apply { setOnClickListener { onBack() } })
        addView(ctx.text(title, 22f, 600))
    }, ctx.lpDp(MATCH_PARENT, 64))
    // Height 0 with weight 1 gives the scroll area all the height below the header. isFillViewport
    // stretches a short body to the full viewport so weighted spacers inside it can grow.
    // Overscroll effects are turned off.
    addView(ScrollView(ctx).apply {
        isFillViewport = true
        overScrollMode = View.OVER_SCROLL_NEVER
        addView(body, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }, lp(MATCH_PARENT, 0, 1f))
}

/** [scaffold] called on the context, as AboutScreen and DevScreen do. */
@JvmName("scaffoldOn") fun Context.scaffold(title: String, onBack: () -> Unit, body: View) = scaffold(this, title, onBack, body)

/**
 * Stored locale tags paired with label resources; the list order is the order of the language rows
 * in appearance().
 */
private val LANGS = listOf(
    "system" to R.string.lang_system,
    "en" to R.string.lang_en,
    "ru" to R.string.lang_ru,
    "ar" to R.string.lang_ar,
    "fr" to R.string.lang_fr,
    "zh-CN" to R.string.lang_zh,
)

/**
 * Stored theme keys paired with labels, in the order of the theme rows.
 */
private val THEMES = listOf(
    "system" to R.string.theme_system,
    "light" to R.string.theme_light,
    "medium" to R.string.theme_medium,
    "dark" to R.string.theme_dark,
)

/**
 * Each entry is a mic mode, its title and its subtitle. The menu summary uses only the title; the
 * sound section uses both.
 */
private val MICS = listOf(
    Triple(MicMode.CAR, R.string.mic_car_title, R.string.mic_car_sub),
    Triple(MicMode.PHONE, R.string.mic_phone_title, R.string.mic_phone_sub),
    Triple(MicMode.AUTO, R.string.mic_auto_title, R.string.mic_auto_sub),
)

/**
 * Presets in the order of the EQ radio rows, each paired with its label; eqPresetName looks labels
 * up here.
 */
private val EQ_PRESETS = listOf(
    EqPreset.FLAT to R.string.eq_preset_flat,
    EqPreset.BASS to R.string.eq_preset_bass,
    EqPreset.VOCAL to R.string.eq_preset_vocal,
    EqPreset.ROCK to R.string.eq_preset_rock,
    EqPreset.ELECTRONIC to R.string.eq_preset_electronic,
    EqPreset.CUSTOM to R.string.eq_preset_custom,
)

private fun Context.eqPresetName(p: EqPreset) =
    getString(EQ_PRESETS.first { it.first == p }.second)

/**
 * Exhaustive over the three statuses: READY maps to the ok colour, and a lost permission or an
 * inactive state map to warn.
 */
private fun Context.desktopActivation(): Pair<String, Int> = when (DelegatedDesktopAccess.status(this)) {
    DelegatedDesktopAccess.Status.READY -> getString(R.string.bm_act_on) to R.color.ok
    DelegatedDesktopAccess.Status.PERMISSION_LOST -> getString(R.string.bm_act_lost) to R.color.warn
    DelegatedDesktopAccess.Status.INACTIVE -> getString(R.string.bm_act_off) to R.color.warn
}

/**
 * True only when the mic mode is not CAR and RECORD_AUDIO has not been granted; CAR mode never
 * counts as missing.
 */
private fun Context.micMissing(aa: AaPrefs) = aa.micMode != MicMode.CAR &&
    checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED

/**
 * Order of priority: an active step (checking, downloading with version and progress, installing)
 * comes first, then an error, then an available update, then "latest" if any check was ever
 * recorded (lastCheck > 0), otherwise "never checked". For example, a stored error together with
 * an available update shows the error in warn colour.
 */
private fun Context.updateStatus(): Pair<String, Int> {
    // Both values are read once, so every branch below sees the same snapshot.
    val avail = Updater.available(this); val err = Updater.error
    return when {
        Updater.step == Updater.Step.CHECKING -> getString(R.string.upd_status_checking) to R.color.on2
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

/**
 * Детальный экран одной секции настроек. Каждое изменение сразу пишется в prefs; экран
 * перестраивается, когда выбор меняет состав строк (режим, формат видео, пресет EQ).
 */
class SettingsSectionScreen(host: MainActivity, private val section: SettingsSection) : Screen(host) {
    private val aa = AaPrefs(ctx)
    private val dex = DexPrefs(ctx)
    private val body = ctx.vbox(12).apply { pad(ctx, 16, 4, 16, 24) }
    /**
     * Exists only while the mode section shows desktop mode. tick and onPermissionResult forward
     * to it only when it is non-null.
     */
    private var activation: PhoneActivationBlock? = null
    /**
     * Set only by updates(); tick repaints its text and colour.
     */
    private var updateLine: TextView? = null

    /**
     * body is declared above, so it already exists when scaffold wraps it. The init block below
     * runs after this line, so build fills a body that is already attached.
     */
    override val view: View = ctx.scaffold(ctx.getString(section.titleRes), { host.back() }, body)

    init { build() }

    /** A section opened from this one (Sound › EQ) changes what this one shows. */
    override fun onShow() = build()

    /**
     * Unlike the menu screen, tick does not rebuild. Only the activation block and the update line
     * change, so the rest of the body is not redrawn on tick.
     */
    override fun tick() {
        activation?.refresh()
        updateLine?.let { v -> val (s, c) = ctx.updateStatus(); v.text = s; v.setTextColor(ctx.clr(c)) }
    }

    /**
     * The block handles the result first. The full rebuild then redraws permission-dependent rows
     * such as the microphone note.
     */
    override fun onPermissionResult() { activation?.onPermissionResult(); build() }

    /**
     * Nulling the references before the section builder runs means tick never touches views from
     * an earlier build. mode() and updates() set them again when they apply.
     */
    private fun build() {
        body.removeAllViews()
        activation = null
        updateLine = null
        when (section) {
            SettingsSection.MODE -> mode()
            SettingsSection.APPEARANCE -> appearance()
            SettingsSection.VIDEO -> video()
            SettingsSection.SOUND -> sound()
            SettingsSection.EQ -> eq()
            SettingsSection.WIRELESS -> wireless()
            SettingsSection.UPDATES -> updates()
        }
    }

    private fun title(res: Int) = body.addView(ctx.sectionTitle(ctx.getString(res)))
    private fun note(s: String) = body.addView(ctx.text(s, 14f, 400, ctx.clr(R.color.on2)).apply { setLineHeight(ctx.dp(20)) })

    /** Список «один из»: [items] — (значение, заголовок, подпись); выбор сразу сохраняется. */
    private fun <T> radios(items: List<Triple<T, String, String>>, current: T, rebuild: Boolean = false, pick: (T) -> Unit) {
        val rows = ArrayList<Pair<T, RadioRow>>()
        val group = ctx.vbox(4)
        for ((v, t, sub) in items) {
            val row = RadioRow(ctx, t, sub) {
                pick(v)
                if (rebuild) build() else rows.forEach { (rv, r) -> r.setSelected(rv == v) }
            }
            // The row whose value equals current starts selected; if no value matches, no row is
            // selected.
            row.setSelected(v == current)
            rows += v to row
            group.addView(row.view, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        body.addView(group, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * A null sub means no subtitle. change receives the new state and nothing is rebuilt.
     */
    private fun toggle(title: Int, sub: Int?, on: Boolean, change: (Boolean) -> Unit) =
        body.addView(ToggleRow(ctx, ctx.getString(title), sub?.let { ctx.getString(it) }, on, onChange = change).view,
            lp(MATCH_PARENT, WRAP_CONTENT))

    /**
     * Re-evaluated on every read, so after a mode card writes aa.bridgeMode, the following build()
     * already sees the new mode.
     */
    private val desktop get() = BridgeMode.effective(aa.bridgeMode, Build.VERSION.SDK_INT) == BridgeMode.DESKTOP

    private fun mode() {
        // On an SDK without desktop support, the desktop card shows the bm_need_13 note and
        // tapping it does nothing.
        val desktopOk = BridgeMode.desktopSupported(Build.VERSION.SDK_INT)
        body.addView(ctx.modeCard(R.drawable.ic_car, ctx.getString(R.string.bm_aa), ctx.getString(R.string.bm_aa_note),
            emptyList(), !desktop) { aa.bridgeMode = BridgeMode.ANDROID_AUTO; build() })
        body.addView(ctx.modeCard(R.drawable.ic_plug, ctx.getString(R.string.bm_own_launcher),
            ctx.getString(if (desktopOk) R.string.bm_launcher_own else R.string.bm_need_13), emptyList(), desktop) {
            if (desktopOk) { aa.bridgeMode = BridgeMode.DESKTOP; build() }
        })
        if (desktop) {
            // Stored in activation so that tick and permission results reach it; the immediate
            // refresh gives it its first state.
            val block = PhoneActivationBlock(host).also { activation = it }
            body.addView(block.view, lp(MATCH_PARENT, WRAP_CONTENT))
            block.refresh()
            toggle(R.string.bm_auto_react_title, R.string.bm_auto_react_sub, dex.autoReactivate) { dex.autoReactivate = it }
            toggle(R.string.bm_hide_recents_title, R.string.bm_hide_recents_sub, dex.hideFromRecents) {
                // Besides saving the flag, applyHideFromRecents is called on the host right away.
                dex.hideFromRecents = it; host.applyHideFromRecents()
            }
            // The desktop's launcher: Headswap's own, or an installed one that is also a home app.
            title(R.string.bm_launcher_title)
            val launchers = DesktopPick.installed(ctx)
            // The current choice comes from DesktopPick.selected, matched against the installed
            // list. Picking saves the key, which is null for Headswap's own launcher, then asks
            // BridgeService to request the desktop home.
            radios(listOf(Triple<String?, String, String>(null, ctx.getString(R.string.bm_launcher_own), "")) +
                launchers.map { Triple(it.key, it.label, "") }, DesktopPick.selected(dex.desktopComponent, launchers)?.key) {
                dex.desktopComponent = it; BridgeService.requestDesktopHome(ctx)
            }
        } else apps()
    }

    /** Приложения для ГУ из каталога: установить (после предупреждения) или открыть. */
    private fun apps() {
        title(R.string.apps_title)
        val card = ctx.card()
        // Each app's status decides its row. If unsupported, the description is replaced and there
        // is no button. If installed, the button opens the package. Otherwise the button shows a
        // warning dialog, and the download starts only from its positive button.
        for (app in HuApps.detect(ctx).recommended) {
            val st = HuApps.status(ctx, app)
            card.addView(ctx.hbox(12).apply {
                pad(ctx, 16, 12, 16, 12)
                addView(ctx.vbox(2).apply {
                    addView(ctx.text(app.name, 16f, 500))
                    addView(ctx.text(ctx.getString(if (st.unsupported) R.string.apps_unsupported else app.descRes), 13f, 400, ctx.clr(R.color.on2)))
                }, lp(0, WRAP_CONTENT, 1f))
                if (!st.unsupported) addView(ctx.tonalButton(ctx.getString(if (st.installed) R.string.apps_open else R.string.apps_download), 44).apply {
                    setOnClickListener {
                        if (st.installed) HuApps.open(ctx, app.pkg)
                        else AlertDialog.Builder(ctx, R.style.Theme_Headswap_Dialog)
                            .setTitle(R.string.apps_warn_title).setMessage(R.string.apps_warn_text)
                            .setPositiveButton(R.string.apps_warn_ok) { _, _ -> HuApps.download(ctx, app) }
                            .setNegativeButton(android.R.string.cancel, null).show()
                    }
                })
            })
        }
        body.addView(card, lp(MATCH_PARENT, WRAP_CONTENT))
        note(ctx.getString(R.string.apps_hint_step1) + "\n" + ctx.getString(R.string.apps_hint_step2))
    }

    private fun appearance() {
        title(R.string.lang_title)
        // A locale change recreates the host only when AppLocale.needsRecreate is set; a theme
        // change always recreates it.
        radios(LANGS.map { Triple(it.first, ctx.getString(it.second), "") }, AppLocale.get(ctx)) {
            AppLocale.set(ctx, it)
            if (AppLocale.needsRecreate) host.recreate()
        }
        title(R.string.theme_title)
        radios(THEMES.map { Triple(it.first, ctx.getString(it.second), "") }, AppTheme.get(ctx)) {
            AppTheme.set(ctx, it)
            host.recreate()
        }
    }

    private fun video() {
        title(R.string.set_car_make)
        // Stores the preset, which may be null. A non-null preset is applied to aa, and its
        // desktop fps is copied to dex if it defines one. Then the screen rebuilds, because the
        // rows below read these values.
        val car = CarChooser(ctx, true) { p ->
            aa.carPreset = p
            if (p != null) { aa.applyCar(p); p.settings.desktopFps?.let { dex.desktopFps = it } }
            build()
        }
        car.show(aa.carPreset)
        body.addView(car.view, lp(MATCH_PARENT, WRAP_CONTENT))
        note(ctx.getString(R.string.set_car_make_sub))

        // Outside desktop mode: format, resolution, density and fps rows. In desktop mode: only
        // desktop fps and colour range, kept in dex.
        if (!desktop) {
            title(R.string.set_video)
            // Both format cards rebuild, because the selected card and the direct-mode fps note
            // depend on transcode.
            body.addView(ctx.modeCard(R.drawable.ic_video, ctx.getString(R.string.set_transcode_title), ctx.getString(R.string.set_transcode_desc),
                listOf(ctx.getString(R.string.set_transcode_plus), ctx.getString(R.string.set_transcode_minus)), aa.transcode) {
                aa.transcode = true; build()
            })
            body.addView(ctx.modeCard(R.drawable.ic_video, ctx.getString(R.string.set_direct_title), ctx.getString(R.string.set_direct_desc),
                listOf(ctx.getString(R.string.set_direct_plus), ctx.getString(R.string.set_direct_minus)), !aa.transcode) {
                aa.transcode = false; build()
            })
            title(R.string.set_resolution)
            if (aa.customRes) note(ctx.getString(R.string.set_custom_res_active))
            radios(VideoMode.entries.map { Triple(it, ctx.getString(it.titleRes), ctx.getString(it.subRes)) }, aa.videoMode) { aa.videoMode = it }
            title(R.string.set_aa_density)
            // Value 0 means auto. The manual row's value is the current manual density, or the
            // video mode's default density while on auto, so choosing manual starts from that
            // default. rebuild = true shows or hides the step buttons.
            radios(listOf(
                Triple(0, ctx.getString(R.string.set_aa_density_auto), ctx.getString(R.string.set_aa_density_auto_sub)),
                Triple(aa.aaDensity.takeIf { it != 0 } ?: aa.videoMode.density, ctx.getString(R.string.set_aa_density_manual),
                    ctx.getString(R.string.set_aa_density_manual_sub)),
            ), aa.aaDensity, rebuild = true) { aa.aaDensity = it }
            // Steps of 10, clamped to 80..480: at 85, "smaller" gives 80 (75 is clamped); at 475,
            // "larger" gives 480. Each step rebuilds so the centre label shows the new value.
            if (aa.aaDensity != 0) body.addView(ctx.hbox(8).apply {
                addView(ctx.tonalButton(ctx.getString(R.string.set_aa_density_smaller)).apply {
                    setOnClickListener { aa.aaDensity = (aa.aaDensity - 10).coerceAtLeast(80); build() } }, lp(0, WRAP_CONTENT, 1f))
                addView(ctx.text(ctx.getString(R.string.set_sum_density, aa.aaDensity), 16f, 600).apply { gravity = Gravity.CENTER })
                addView(ctx.tonalButton(ctx.getString(R.string.set_aa_density_larger)).apply {
                    setOnClickListener { aa.aaDensity = (aa.aaDensity + 10).coerceAtMost(480); build() } }, lp(0, WRAP_CONTENT, 1f))
            })
            note(ctx.getString(R.string.set_aa_density_note))
            title(R.string.set_fps)
            if (!aa.transcode) note(ctx.getString(R.string.set_fps_direct))
            radios(FpsSetting.entries.map { Triple(it, ctx.getString(it.titleRes), ctx.getString(it.subRes)) }, aa.fpsSetting) { aa.fpsSetting = it }
            note(ctx.getString(R.string.set_fps_note))
        } else {
            title(R.string.set_desktop_fps_title)
            radios(FpsSetting.entries.map { Triple(it, ctx.getString(it.titleRes), ctx.getString(it.subRes)) }, dex.desktopFps) { dex.desktopFps = it }
            note(ctx.getString(R.string.set_desktop_fps_note))
            title(R.string.set_video_range_title)
            radios(listOf(
                Triple(VideoRangeMode.AUTO, ctx.getString(R.string.set_video_range_auto), ""),
                Triple(VideoRangeMode.FULL, ctx.getString(R.string.set_video_range_full), ""),
                Triple(VideoRangeMode.LIMITED, ctx.getString(R.string.set_video_range_limited), ""),
            ), dex.videoRangeMode) { dex.videoRangeMode = it }
            note(ctx.getString(R.string.set_video_range_note))
        }
        // Always the last note, in both branches.
        note(ctx.getString(R.string.set_apply_next))
    }

    private fun sound() {
        // The desktop toggle writes dex.usbPlaybackAudio without rebuilding. The AA toggle writes
        // aa.usbAudio and rebuilds, because the EQ button below depends on it.
        if (desktop) toggle(R.string.set_usb_audio_desktop, R.string.set_usb_audio_sub, dex.usbPlaybackAudio) { dex.usbPlaybackAudio = it }
        else toggle(R.string.set_usb_audio_title, R.string.set_usb_audio_sub, aa.usbAudio) { aa.usbAudio = it; build() }
        if (aa.usbAudio && !desktop) {
            // Labelled with the current preset name. It opens the EQ section; on return, onShow
            // rebuilds so the label follows any change.
            body.addView(ctx.tonalButton(ctx.getString(R.string.eq_sum, ctx.eqPresetName(aa.eqPreset))).apply {
                setOnClickListener { host.showSettingsSection(SettingsSection.EQ) }
            }, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        title(R.string.set_mic)
        if (ctx.micMissing(aa)) note(ctx.getString(R.string.mic_no_permission))
        radios(MICS.map { Triple(it.first, ctx.getString(it.second), ctx.getString(it.third)) }, aa.micMode) {
            aa.micMode = it
            // Permission is requested right after choosing a mode that needs it, with request code
            // 1. The answer arrives through onPermissionResult, which rebuilds and updates the
            // note above.
            if (ctx.micMissing(aa)) host.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 1)
        }
        title(R.string.set_music_rate)
        radios(MusicRate.entries.map { Triple(it, ctx.getString(it.titleRes), "") }, aa.musicRate) { aa.musicRate = it }
        note(ctx.getString(R.string.set_music_rate_note))
        title(R.string.set_nav_prompts)
        radios(NavChannel.entries.map { Triple(it, ctx.getString(it.titleRes), ctx.getString(it.subRes)) }, aa.navChannel) { aa.navChannel = it }
    }

    /** Эквалайзер: пресеты, полосы и предусиление; работает только со звуком по USB. */
    private fun eq() {
        // Without USB audio only this note is added; the controls below stay editable.
        if (!aa.usbAudio) note(ctx.getString(R.string.eq_usb_only))
        title(R.string.eq_presets)
        // Preset rows rebuild so the sliders jump to the new values.
        radios(EQ_PRESETS.map { Triple(it.first, ctx.getString(it.second), "") }, aa.eqPreset, rebuild = true) { p ->
            aa.eqPreset = p
            // Presets found in EQ_PRESET_BANDS replace the bands and reset preamp to 0. CUSTOM has
            // no entry, so the current bands and preamp stay. EqLive is updated in both cases.
            EQ_PRESET_BANDS[p]?.let { aa.eq = EqSettings(it, 0) }
            EqLive.settings = aa.eq
        }
        title(R.string.eq_bands)
        EQ_FREQS.forEachIndexed { i, f ->
            val label = if (f >= 1000) "${f / 1000.0} ${ctx.getString(R.string.eq_khz)}" else "$f ${ctx.getString(R.string.eq_hz)}"
            // Reads the band at index i, so EQ_FREQS and the band list must be in the same order.
            // A change copies the list, replaces index i, stores the new EqSettings, then calls
            // customEq.
            slider(label, aa.eq.bands[i], EQ_BAND_MIN, EQ_BAND_MAX) { v ->
                aa.eq = aa.eq.copy(bands = aa.eq.bands.toMutableList().also { it[i] = v }); customEq()
            }
        }
        // The preamp slider works the same way, copying only the preamp value before calling
        // customEq.
        slider(ctx.getString(R.string.eq_preamp), aa.eq.preamp, EQ_PREAMP_MIN, EQ_PREAMP_MAX) { v -> aa.eq = aa.eq.copy(preamp = v); customEq() }
        body.addView(ctx.outlineButton(ctx.getString(R.string.eq_reset), heightDp = 52, sp = 16f).apply {
            // Reset sets the FLAT preset and default EqSettings, publishes them to EqLive and
            // rebuilds so every slider returns to its default.
            setOnClickListener { aa.eqPreset = EqPreset.FLAT; aa.eq = EqSettings(); EqLive.settings = aa.eq; build() }
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        note(ctx.getString(R.string.eq_note))
    }

    /**
     * The caller must store the new aa.eq first, because this publishes aa.eq to EqLive. Any
     * manual slider move turns the preset into CUSTOM.
     */
    private fun customEq() {
        aa.eqPreset = EqPreset.CUSTOM
        EqLive.settings = aa.eq
    }

    /**
     * SeekBar progress starts at 0, so the range is shifted by min. For a range of −12..12 with
     * value 3, the bar max is 24 and the progress is 15. The listener receives the same min, plus
     * a callback that rewrites the dB label and then calls change.
     */
    private fun slider(label: String, value: Int, min: Int, max: Int, change: (Int) -> Unit) {
        val valueView = ctx.text("$value ${ctx.getString(R.string.eq_db)}", 14f, 500, ctx.clr(R.color.on2))
        body.addView(ctx.hbox(8).apply {
            addView(ctx.text(label, 14f, 500), ctx.lpDp(ctx.dp(72), 40))
            addView(SeekBar(ctx).apply {
                this.max = max - min
                progress = value - min
                setOnSeekBarChangeListener(EqSliderSeekListener({ v -> valueView.text = "$v ${ctx.getString(R.string.eq_db)}"; change(v) }, min))
            }, lp(0, WRAP_CONTENT, 1f))
            addView(valueView)
        }, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * build is passed in so the wireless section can redraw this body after its own changes.
     */
    private fun wireless() = ctx.wirelessSection(host, body, ::build)

    private fun updates() {
        val prefs = UpdatePrefs(ctx)
        toggle(R.string.upd_check_title, R.string.upd_check_sub, prefs.enabled) { prefs.enabled = it }
        val (s, c) = ctx.updateStatus()
        // Kept in updateLine so tick can repaint its text and colour while Updater moves through
        // its steps.
        updateLine = ctx.text(s, 16f, 500, ctx.clr(c)).also { body.addView(it) }
        body.addView(ctx.outlineButton(ctx.getString(R.string.upd_btn_check), heightDp = 52, sp = 16f).apply {
            // Starts a check at once through Updater.check. The button below starts the update
            // with the host activity.
            setOnClickListener { Updater.check(ctx, true) }
        })
        body.addView(ctx.primaryButton(ctx.getString(R.string.upd_btn_update), heightDp = 52, sp = 16f).apply {
            setOnClickListener { Updater.start(host) }
        })
    }
}

/** Полосы пресетов эквалайзера, дБ по [EQ_FREQS]; FLAT — все нули, CUSTOM — то, что задал пользователь. */
private val EQ_PRESET_BANDS = mapOf(
    EqPreset.FLAT to EqSettings.FLAT_BANDS,
    EqPreset.BASS to listOf(6, 4, 1, 0, 0, 0, 0),
    EqPreset.VOCAL to listOf(-2, -1, 2, 4, 3, 1, 0),
    EqPreset.ROCK to listOf(4, 2, -1, -2, 1, 3, 4),
    EqPreset.ELECTRONIC to listOf(5, 3, 0, -1, 1, 3, 5),
)
