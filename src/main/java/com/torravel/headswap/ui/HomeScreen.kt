/*
 * Builds and refreshes the home screen: a fixed header row, a scrolling column with an update
 * banner, a hero status card and a card of stage rows, and a footer of action buttons. onShow
 * clears the cached states and calls tick, and each later tick refreshes the update banner, then
 * reads either the desktop-mode state or the normal HomeState. The hero, stages and footer are
 * rebuilt only when that state, or the wireless note, differs from the copy kept in lastState,
 * lastDesk and lastWireless. When only the reconnect countdown moved, the grace bar and its label
 * are changed in place through the view references that graceBlock stores. Each spinning ring
 * animator made for an active stage is kept in rings, so it can be cancelled before every rebuild
 * and in onHide.
 */
package com.torravel.headswap.ui

import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView

import com.torravel.headswap.AppTheme
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.AaServerCheck
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.update.Updater

class HomeScreen(host: MainActivity) : Screen(host) {

    private val root = ctx.vbox()
    private val updBox = ctx.vbox()
    private val heroBox = ctx.vbox(14)
    private val stagesBox = ctx.vbox()
    private val footer = ctx.vbox(4)
    /**
     * Animators of the spinning rings on ACTIVE stage icons; render, renderDesktop and onHide
     * cancel and clear them so none keeps running on views that were removed.
     */
    private val rings = ArrayList<ObjectAnimator>()
    /**
     * graceFill, graceRest and graceLeftText are set by graceBlock and stay null until a
     * reconnecting state has been rendered; updateGrace writes through them.
     */
    private var graceFill: View? = null
    private var graceRest: View? = null
    private var graceLeftText: TextView? = null
    /**
     * Last rendered states, compared in tick and tickDesktop; setting them to null forces the next
     * tick to redraw.
     */
    private var lastState: HomeState? = null
    private var lastDesk: DesktopHomeState? = null
    private var lastWireless: String? = null
    private var desktopMode = false
    /**
     * Created on the first activate call and then reused, so onPermissionResult reaches the same
     * instance that asked for the permission.
     */
    private var activation: PhoneActivationBlock? = null
    /**
     * Summary of the banner as version|step|progress; null forces refreshUpdate to rebuild the
     * banner.
     */
    private var updKey: String? = null
    /**
     * Hidden until syncMode finds the effective bridge mode is DESKTOP.
     */
    private val modeChip = ctx.text(ctx.getString(R.string.bm_own_launcher), 12f, 600, ctx.clr(R.color.on2)).apply {
        background = ctx.shape(ctx.clr(R.color.surf2), 8)
        pad(ctx, 8, 3, 8, 3)
        visibility = View.GONE
    }

    init {
        root.addView(
            ctx.hbox().apply {
                // Forced left-to-right so the logo, title, chip, spacer and settings button keep
                // this order in right-to-left locales.
                layoutDirection = View.LAYOUT_DIRECTION_LTR
                pad(ctx, 20, 8, 8, 0)
                val logoPad = FrameLayout(ctx).apply {
                    background = ctx.shape(ctx.clr(R.color.pri), 10)
                    addView(ctx.icon(R.drawable.ic_logo, 22, ctx.clr(R.color.onpri)),
                        FrameLayout.LayoutParams(ctx.dp(22), ctx.dp(22), Gravity.CENTER))
                }
                addView(logoPad, lp(ctx.dp(32), ctx.dp(32)))
                addView(ctx.text("Headswap", 22f, 600).apply { letterSpacing = -0.01f },
                    lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 10))
                addView(modeChip, lp(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 8))
                // Zero-width spacer with weight 1 takes the free width and pushes the settings
                // button to the far edge.
                addView(View(ctx), lp(0, 1, 1f))
                addView(
                    ctx.iconButton(R.drawable.ic_settings, ctx.clr(R.color.on2), ctx.getString(R.string.home_settings)).apply {
                        setOnClickListener { host.showSettings() }
                    }
                )
            },
            ctx.lpDp(-1, 64)
        )
        val content = ctx.vbox(12).apply {
            pad(ctx, 16, 8, 16, 8)
            addView(updBox, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(heroBox, lp(MATCH_PARENT, WRAP_CONTENT))
            val stagesCard = ctx.card(24)
            stagesCard.pad(ctx, 0, 6, 0, 6)
            stagesCard.addView(stagesBox, lp(MATCH_PARENT, WRAP_CONTENT))
            addView(stagesCard, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        // isFillViewport lets the content stretch to the scroll view's height when it is shorter
        // than the screen.
        val scroll = ScrollView(ctx).apply { isFillViewport = true; overScrollMode = View.OVER_SCROLL_NEVER }
        scroll.addView(content, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        // Zero height with weight 1 gives the scroll view all the height left after the header and
        // footer, so the footer stays at the bottom.
        root.addView(scroll, lp(MATCH_PARENT, 0, 1f))
        footer.pad(ctx, 16, 16, 16, 24)
        root.addView(footer, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    override val view: View get() = root

    /**
     * Clearing all three caches makes the tick below redraw even if the state has not changed
     * since the screen was last shown.
     */
    override fun onShow() {
        lastState = null
        lastDesk = null
        updKey = null
        syncMode()
        // The automatic server check is only requested outside desktop mode, the same split that
        // tick uses for autoTick.
        if (!desktopMode) AaServerCheck.wantAuto()
        tick()
    }

    private fun syncMode() {
        // The effective mode comes from the stored preference and the device SDK level; the chip
        // is shown only for DESKTOP.
        val m = BridgeMode.effective(AaPrefs(ctx).bridgeMode, Build.VERSION.SDK_INT)
        desktopMode = m == BridgeMode.DESKTOP
        modeChip.visibility = if (desktopMode) View.VISIBLE else View.GONE
    }

    override fun onPermissionResult() { activation?.onPermissionResult() }

    /**
     * Returns null when there is no wireless value or when a wireless session is already active;
     * otherwise it returns the formatted note shown under the hero text.
     */
    private fun wirelessLine(): String? {
        val w = CarLifeState.wireless ?: return null
        if (CarLifeState.wirelessSession) return null
        return ctx.getString(R.string.home_wireless, w)
    }

    override fun onHide() {
        rings.forEach { it.cancel() }
        rings.clear()
    }

    override fun tick() {
        refreshUpdate()
        // The mode is compared before and after syncMode; on a switch both caches are dropped so
        // the newly chosen path redraws even if its state equals an older cached one.
        val wasDesktop = desktopMode
        syncMode()
        if (desktopMode != wasDesktop) {
            lastState = null
            lastDesk = null
        }
        if (desktopMode) {
            tickDesktop()
            return
        }
        AaServerCheck.autoTick(ctx)
        val st = HeadswapStatus.current(ctx)
        val wl = wirelessLine()
        // Nothing to do when both the status and the wireless note equal the last rendered ones.
        if (st == lastState && wl == lastWireless) return
        val prev = lastState
        lastState = st
        val wlChanged = wl != lastWireless
        lastWireless = wl
        // Only the grace countdown changed: update the bar and label in place instead of
        // rebuilding the whole screen.
        if (!wlChanged && prev != null && st.copy(graceLeftS = prev.graceLeftS) == prev &&
            st.phase == Phase.RECONNECTING) {
            // st.copy(graceLeftS = prev.graceLeftS) == prev holds only when graceLeftS is the sole
            // field that differs; e.g. 30 to 29 seconds with everything else equal takes this
            // path, while any stage or title change falls through to render.
            updateGrace(st); return
        }
        render(st)
    }

    private fun refreshUpdate() {
        // No banner is shown while CarLifeState.running is set; the key changes with the version,
        // the step or the progress, so a download going from 40 to 41 rebuilds the banner.
        val rel = if (CarLifeState.running) null else Updater.banner(ctx)
        val key = rel?.let { "${it.version}|${Updater.step}|${Updater.progress}" }.orEmpty()
        // A null release always gives the same key, so a hidden banner is not redone on every
        // tick.
        if (key == updKey) return
        updKey = key
        updBox.removeAllViews()
        if (rel == null) { updBox.visibility = View.GONE; return }
        updBox.visibility = View.VISIBLE
        // The subtitle follows the updater step: progress while downloading, a fixed text while
        // installing, else the default prompt.
        val sub = when (Updater.step) {
            Updater.Step.DOWNLOADING -> ctx.getString(R.string.upd_status_downloading, rel.version, Updater.progress)
            Updater.Step.INSTALLING -> ctx.getString(R.string.upd_status_installing)
            else -> ctx.getString(R.string.upd_banner_sub)
        }
        val banner = ctx.hbox(14).apply {
            pad(ctx, 16, 10, 4, 10)
            background = ctx.rippleBg(ctx.shape(ctx.clr(R.color.surf), 20), 20)
            isClickable = true
            setOnClickListener { Updater.start(host) }
            addView(ctx.icon(R.drawable.ic_download, 24, ctx.clr(R.color.acc)))
            addView(ctx.vbox(2).apply {
                addView(ctx.text(ctx.getString(R.string.upd_status_available, rel.version), 16f, 600))
                addView(ctx.text(sub, 14f, 400, ctx.clr(R.color.on2)))
            }, lp(0, WRAP_CONTENT, 1f))
            addView(ctx.iconButton(R.drawable.ic_close, ctx.clr(R.color.on2), ctx.getString(R.string.upd_later)).apply {
                // refreshUpdate runs at once so the banner is read again right after the dismissal
                // instead of on the next tick.
                setOnClickListener { Updater.dismiss(ctx, rel.version); refreshUpdate() }
            })
        }
        updBox.addView(banner, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Resizes the countdown bar by weights. The fill weight is p = left / total, and total is at
     * least 1 so a zero total cannot divide by zero. Both weights have a floor of 0.001 so neither
     * view gets weight zero. E.g. 15 of 60 seconds gives p = 0.25, so fill 0.25 and rest 0.75; 0
     * seconds gives fill 0.001 and rest 1.
     */
    private fun updateGrace(st: HomeState) {
        graceLeftText?.text = ctx.getString(R.string.home_grace_left, st.graceLeftS)
        val total = st.graceTotalS.coerceAtLeast(1)
        val p = (st.graceLeftS.toFloat() / total).coerceIn(0f, 1f)
        graceFill?.layoutParams = lp(0, MATCH_PARENT, p.coerceAtLeast(0.001f))
        graceRest?.layoutParams = lp(0, MATCH_PARENT, (1f - p).coerceAtLeast(0.001f))
        (graceFill?.parent as? View)?.requestLayout()
    }

    private fun render(st: HomeState) {
        // Old animators are stopped before renderHero and renderStages throw away their views.
        rings.forEach { it.cancel() }; rings.clear()

        // renderHero clears heroBox first, so the chain and grace block below are appended after
        // the title and text on each render.
        renderHero(st.tone, st.icon, st.title.get(ctx), st.sub.get(ctx), lastWireless)
        if (st.showChain) heroBox.addView(chain(), lp(MATCH_PARENT, WRAP_CONTENT))
        if (st.phase == Phase.RECONNECTING) heroBox.addView(graceBlock(st), lp(MATCH_PARENT, WRAP_CONTENT))

        renderStages(st.stages)

        footer.removeAllViews()
        // The primary button starts the server, the outline button opens the AA settings, and a
        // fallback outline button adds the AA settings when neither of the first two was added.
        if (st.primary != null) {
            footer.addView(
                ctx.primaryButton(ctx.getString(R.string.action_open_aa), R.drawable.ic_open).apply {
                    setOnClickListener { Actions.startServerFromUi(ctx) }
                }
            )
        }
        if (st.outline == OutlineAction.OPEN_AA) {
            footer.addView(
                ctx.outlineButton(ctx.getString(R.string.home_btn_open_aa), R.drawable.ic_open).apply {
                    setOnClickListener { Actions.openAaSettings(ctx) }
                }
            )
        }
        // Shortcut to the diagnostics screen.
        if (st.logLink) {
            footer.addView(ctx.tonalButton(ctx.getString(R.string.diag_home_btn)).apply {
                setOnClickListener { host.showDiag() }
            })
        }
        // Keep the AA settings button whenever neither action above took its place.
        if (st.primary == null && st.outline != OutlineAction.OPEN_AA) {
            footer.addView(
                ctx.outlineButton(ctx.getString(R.string.home_btn_open_aa), R.drawable.ic_open).apply {
                    setOnClickListener { Actions.openAaSettings(ctx) }
                }
            )
        }

        // graceBlock creates the fill at full weight, so this call sets the real proportion for
        // the new bar.
        if (st.phase == Phase.RECONNECTING) updateGrace(st)
    }

    /**
     * Desktop mode has no partial-update path: any change to the state rebuilds hero, stages and
     * footer.
     */
    private fun tickDesktop() {
        val s = DesktopHomeStatus.current(ctx)
        if (s == lastDesk) return
        lastDesk = s
        renderDesktop(s)
    }

    private fun renderDesktop(st: DesktopHomeState) {
        rings.forEach { it.cancel() }; rings.clear()

        renderHero(st.tone, st.icon, st.title.get(ctx), st.sub.get(ctx), null)
        renderStages(st.stages)

        footer.removeAllViews()
        // One footer button per entry, in list order.
        st.buttons.forEach { b ->
            footer.addView(
                when (b) {
                    DesktopButton.ACTIVATE -> ctx.primaryButton(ctx.getString(R.string.home_desk_btn_activate), R.drawable.ic_key).apply { setOnClickListener { activate() } }
                    DesktopButton.STOP -> ctx.outlineButton(ctx.getString(R.string.home_desk_btn_stop), R.drawable.ic_stop).apply { setOnClickListener { Actions.stopBridge(ctx) } }
                    DesktopButton.DIAG -> ctx.tonalButton(ctx.getString(R.string.diag_home_btn)).apply { setOnClickListener { host.showDiag() } }
                }
            )
        }
    }

    private fun activate() {
        val a = activation ?: PhoneActivationBlock(host, embedded = true).also { activation = it }
        a.activateNow()
    }

    private fun renderHero(tone: Tone, icon: HeroIcon, title: String, sub: String, note: String?) {
        // Each tone maps to four colour resources: card background, icon circle, icon tint and
        // title colour; WARN tints its icon with its own container colour.
        val night = ctx.isNight
        // title colour: plain text colour at night, a tone colour by day
        val (bgColor, iconBg, iconTint, titleColor) = when (tone) {
            Tone.PRI -> arrayOf(R.color.pric, R.color.pri, R.color.onpri, if (night) R.color.on else R.color.acc)
            Tone.OK -> arrayOf(R.color.okc, R.color.ok, R.color.onok, if (night) R.color.on else R.color.ok)
            Tone.WARN -> arrayOf(R.color.warnc, R.color.warn, R.color.warnc, if (night) R.color.on else R.color.warn)
            Tone.ERR -> arrayOf(R.color.errc, R.color.err, R.color.onerr, if (night) R.color.on else R.color.err)
        }
        // Clearing heroBox also drops the chain and grace block of the previous render; render
        // adds them again when the new state needs them.
        heroBox.removeAllViews()
        heroBox.background = ctx.shape(ctx.clr(bgColor), 28)
        heroBox.pad(ctx, 20, 20, 20, 20)

        val res = when (icon) {
            HeroIcon.POWER -> R.drawable.ic_power
            HeroIcon.PLUG -> R.drawable.ic_plug
            HeroIcon.CAR -> R.drawable.ic_car
            HeroIcon.CAR_USB -> R.drawable.ic_car_usb
            HeroIcon.CAR_WIFI -> R.drawable.ic_car_wifi
            HeroIcon.REFRESH -> R.drawable.ic_refresh
            HeroIcon.ALERT -> R.drawable.ic_alert
            HeroIcon.KEY -> R.drawable.ic_key
        }

        heroBox.addView(ctx.hbox(12).apply {
            addView(
                FrameLayout(ctx).apply {
                    background = ctx.oval(ctx.clr(iconBg))
                    addView(ctx.icon(res, 24, ctx.clr(iconTint)), FrameLayout.LayoutParams(ctx.dp(24), ctx.dp(24), Gravity.CENTER))
                },
                lp(ctx.dp(44), ctx.dp(44))
            )
            // The title is kept to one line and cut with an ellipsis at the end.
            addView(ctx.text(title, 20f, 600, ctx.clr(titleColor)).apply {
                letterSpacing = -0.015f
                setLineHeight(ctx.dp(26))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            }, lp(0, WRAP_CONTENT, 1f))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        heroBox.addView(ctx.vbox(6).apply {
            addView(ctx.text(sub, 16f, 400).apply { setLineHeight(ctx.dp(22)) })
            if (note != null) addView(ctx.text(note, 14f, 400, ctx.clr(R.color.on2)))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Each stage is label to (state, meta text), drawn as one fixed 52dp row; the whole list is
     * rebuilt on each call.
     */
    private fun renderStages(stages: List<Pair<UiText, Pair<StageState, UiText>>>) {
        stagesBox.removeAllViews()
        stages.forEachIndexed { _, (label, sm) ->
            stagesBox.addView(stageRow(label.get(ctx), sm.first, sm.second.get(ctx)), ctx.lpDp(-1, 52))
        }
    }

    private fun chain(): View = ctx.vbox().apply {
        background = ctx.shape(ctx.clr(R.color.surf), 16)
        pad(ctx, 0, 4, 0, 4)
        contentDescription = ctx.getString(R.string.home_chain_label)
        // Three fixed numbered steps, 1 to 3, with a divider before every step except the first.
        listOf(R.string.home_chain_1, R.string.home_chain_2, R.string.home_chain_3).forEachIndexed { i, res ->
            if (i > 0) addView(ctx.divider())
            addView(ctx.hbox(12).apply {
                pad(ctx, 14, 12, 14, 12)
                addView(
                    FrameLayout(ctx).apply {
                        background = ctx.oval(ctx.clr(R.color.pri))
                        addView(ctx.text((i + 1).toString(), 13f, 700, ctx.clr(R.color.onpri)),
                            FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
                    },
                    lp(ctx.dp(24), ctx.dp(24))
                )
                addView(ctx.text(boldText(res), 15f, 400).apply { setLineHeight(ctx.dp(20)) }, lp(0, WRAP_CONTENT, 1f))
            }, lp(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    // Bold spans of the string resource are drawn with the app's sans font at weight 700
    private fun boldText(res: Int): CharSequence {
        // Each bold StyleSpan is replaced by a TypefaceSpan over the same range; spans of any
        // other style are left as they are.
        val sp = SpannableString(ctx.getText(res))
        sp.getSpans(0, sp.length, StyleSpan::class.java).forEach {
            if (it.style == Typeface.BOLD) {
                sp.setSpan(TypefaceSpan(ctx.sans(700)), sp.getSpanStart(it), sp.getSpanEnd(it), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                sp.removeSpan(it)
            }
        }
        return sp
    }

    /**
     * Builds the countdown bar and label and stores the fill, rest and label views for
     * updateGrace; the bar starts full and render then sets its proportion.
     */
    private fun graceBlock(st: HomeState): View = ctx.vbox(8).apply {
        val track = ctx.hbox().apply {
            background = ctx.shape(ctx.clr(R.color.surf), 4)
            clipToOutline = true
            val fill = View(ctx).apply { background = ctx.shape(ctx.clr(R.color.warn), 4) }
            val rest = View(ctx)
            addView(fill, lp(0, MATCH_PARENT, 1f))
            // 0.001 instead of zero matches the floor that updateGrace keeps on both weights.
            addView(rest, lp(0, MATCH_PARENT, 0.001f))
            graceFill = fill; graceRest = rest
        }
        addView(track, ctx.lpDp(-1, 8))
        addView(ctx.hbox().apply {
            addView(ctx.text(ctx.getString(R.string.home_grace_waiting), 14f, 400, ctx.clr(R.color.on2)), lp(0, WRAP_CONTENT, 1f))
            addView(ctx.text(ctx.getString(R.string.home_grace_left, st.graceLeftS), 14f, 600).also { graceLeftText = it })
        }, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Labels of PEND stages are dimmed; the meta text colour follows the state, and DONE and PEND
     * fall back to the secondary colour.
     */
    private fun stageRow(label: String, state: StageState, meta: String): View = ctx.hbox(14).apply {
        pad(ctx, 20, 0, 20, 0)
        addView(stageIcon(state), lp(ctx.dp(28), ctx.dp(28)))
        addView(ctx.text(label, 16f, 500, ctx.clr(if (state == StageState.PEND) R.color.on2 else R.color.on)), lp(0, WRAP_CONTENT, 1f))
        val color = when (state) {
            StageState.ERR -> R.color.err
            StageState.TODO, StageState.ACTIVE -> R.color.acc
            StageState.PAUSE -> R.color.warn
            else -> R.color.on2
        }
        addView(ctx.text(meta, 14f, 500, ctx.clr(color)))
    }

    /**
     * ACTIVE draws a rotating ring around a small dot; its animator turns once every 1400 ms
     * without end at constant speed and is added to rings so render or onHide can stop it.
     */
    private fun stageIcon(state: StageState): View = FrameLayout(ctx).apply {
        when (state) {
            StageState.DONE -> { background = ctx.oval(ctx.clr(R.color.ok))
                addView(ctx.icon(R.drawable.ic_check, 16, ctx.clr(R.color.onok)), FrameLayout.LayoutParams(ctx.dp(16), ctx.dp(16), Gravity.CENTER)) }
            StageState.ERR -> { background = ctx.oval(ctx.clr(R.color.err))
                addView(ctx.icon(R.drawable.ic_close, 16, ctx.clr(R.color.onerr)), FrameLayout.LayoutParams(ctx.dp(16), ctx.dp(16), Gravity.CENTER)) }
            StageState.PEND -> background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL; setColor(Color.TRANSPARENT); setStroke(ctx.dp(2), ctx.clr(R.color.line))
            }
            StageState.ACTIVE -> {
                val ring = ImageView(ctx).apply { setImageResource(AppTheme.res(R.drawable.ic_ring_active)) }
                addView(ring, FrameLayout.LayoutParams(ctx.dp(28), ctx.dp(28)))
                addView(View(ctx).apply { background = ctx.oval(ctx.clr(R.color.pri)) },
                    FrameLayout.LayoutParams(ctx.dp(8), ctx.dp(8), Gravity.CENTER))
                rings += ObjectAnimator.ofFloat(ring, View.ROTATION, 0f, 360f).apply {
                    duration = 1400; repeatCount = ObjectAnimator.INFINITE; interpolator = LinearInterpolator(); start()
                }
            }
            StageState.TODO -> { background = ctx.oval(ctx.clr(R.color.pri))
                addView(ctx.text("!", 16f, 700, ctx.clr(R.color.onpri)).apply { gravity = Gravity.CENTER },
                    FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
            StageState.PAUSE -> { background = ctx.oval(ctx.clr(R.color.warnc))
                addView(ctx.icon(R.drawable.ic_pause, 16, ctx.clr(R.color.warn)), FrameLayout.LayoutParams(ctx.dp(16), ctx.dp(16), Gravity.CENTER)) }
        }
    }
}
