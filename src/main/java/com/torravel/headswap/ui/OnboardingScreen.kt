/*
 * Drives a step-by-step onboarding wizard and a final checklist on one screen. The steps come from
 * OnboardingPath for the chosen bridge mode, the desktop support flag, showAll and a readiness
 * test. `pos` indexes that queue, and `single` can override it when a step is reopened from the
 * checklist. Every state change runs through render(), which clears `root` and dispatches by step
 * id. Step buttons mark manual steps done in UiPrefs and advance through next(), which ends on the
 * checklist. tick() and onShow() rebuild views only when readiness, busy state or the button label
 * differs from what was last drawn.
 */
package com.torravel.headswap.ui

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ScrollView
import com.torravel.headswap.AppLog
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.aa.CarPreset
import com.torravel.headswap.dex.DexPrefs
import com.torravel.headswap.dex.PhoneActivation

// Онбординг: пошаговый визард по очереди шагов (OnboardingPath) и итоговый чек-лист.
// По тапу в чек-листе — возврат в отдельный шаг. Путь: «свой лаунчер» или «Android Auto».
// Активация — PhoneActivationBlock.
class OnboardingScreen(
    host: MainActivity,
    private val showAll: Boolean,
    startAtChecklist: Boolean,
    startAt: StepId? = null,
) : Screen(host) {

    /**
     * The single vertical container for the whole screen; every render() empties it and rebuilds
     * the current view from scratch.
     */
    private val root = ctx.vbox()
    private val ui = UiPrefs(ctx)
    private val aa = AaPrefs(ctx)
    /**
     * Computed once from the SDK level and passed to queue building and to the progress strip of a
     * single step.
     */
    private val desktopOk = BridgeMode.desktopSupported(Build.VERSION.SDK_INT)

    // Путь раскладки: сохранённый режим моста с учётом шага старта.
    private var chosen = OnboardingPath.modeFor(
        BridgeMode.effective(aa.bridgeMode, Build.VERSION.SDK_INT), startAt,
    )
    /**
     * Must stay below `chosen`, `desktopOk` and the prefs, because buildQueue reads them; declared
     * earlier, it would read `chosen` before it is assigned.
     */
    private var queue = buildQueue(startAt)
    private var pos = 0
    /**
     * An empty queue means no step is left to show, so the screen opens straight on the checklist.
     */
    private var checklist = startAtChecklist || queue.isEmpty()
    /**
     * When non-null it wins over the queue in current(), and both next() and onBack() return from
     * it to the checklist rather than moving `pos`.
     */
    private var single: StepInfo? = null   // «повторить шаг» из чек-листа

    /**
     * The readiness lambda and `keep` are forwarded to OnboardingPath.queue. Both callers (the
     * constructor with startAt, pickMode with MODE) then look up that id in the result.
     */
    private fun buildQueue(keep: StepId?): List<StepInfo> =
        OnboardingPath.queue(chosen, desktopOk, showAll, { Readiness.isDone(ctx, it) }, keep)
            .map { Readiness.info(it) }

    /**
     * Unlike the queue, this list is not filtered by readiness and always passes false for desktop
     * support, so the checklist shows every step of the chosen path.
     */
    private fun checklistSteps(): List<StepInfo> =
        OnboardingPath.full(chosen, false).map { Readiness.info(it) }

    override val view: View
        get() = root

    /**
     * Polled work is limited to the activation step while it is on screen; in all other states the
     * method returns before touching the block.
     */
    override fun tick() {
        val act = activation ?: return
        if (checklist) return
        if (current()?.id != StepId.ACTIVATE) return
        // refresh() updates ready, busy and the label before they are compared with the snapshot
        // taken by renderActivate.
        act.refresh()
        // Готовность — переход дальше; иначе при смене готовности, busy или
        // подписи кнопки — перерисовать.
        if (act.ready && !renderedReady) { next(); return }
        // renderActivate records renderedReady, so returning to the activation step when it is
        // already ready does not auto-advance again. The user gets the Next/Back buttons instead.
        if (act.ready != renderedReady || PhoneActivation.busy != renderedBusy
            || act.activateLabel != renderedLabel
        ) render()
    }

    /**
     * Runs when the screen becomes visible again, for example after a system settings screen. The
     * checklist is always redrawn to refresh statuses; a step is redrawn only if its readiness
     * changed since the last render.
     */
    override fun onShow() {
        if (checklist) { render(); return }
        val s = current() ?: return
        if (Readiness.isDone(ctx, s.id) != shownDone) render()
    }

    /**
     * On the checklist current() is null, so the result is ignored there. On the activation step
     * it goes to the block; on other steps it advances or redraws.
     */
    override fun onPermissionResult() {
        val s = current() ?: return
        when {
            checklist || s.id != StepId.ACTIVATE -> {
                // Разрешение уведомлений/микрофона выдано — сразу к следующему шагу.
                if (!checklist && Readiness.isDone(ctx, s.id)
                    && (s.id == StepId.NOTIF || s.id == StepId.MIC)) { next(); return }
                // Redrawing lets a step that just became ready show its done chip and the
                // Next/Back labels.
                render()
            }
            else -> activation?.onPermissionResult()
        }
    }

    // true = назад обработан.
    override fun onBack(): Boolean = when {
        // Returning false lets the host handle back. Leaving from the checklist or from the first
        // queue position both count as finishing onboarding.
        checklist -> { ui.onboardingDone = true; false }
        // A step reopened from the checklist goes back to the checklist, not to the queue
        // position.
        single != null -> { single = null; checklist = true; render(); true }
        pos > 0 -> { pos--; render(); true }
        else -> { ui.onboardingDone = true; false }
    }

    private var activation: PhoneActivationBlock? = null
    /**
     * Readiness at the last render; onShow compares it to decide whether a redraw is needed.
     */
    private var shownDone = false
    /**
     * These three snapshots of the activation block let tick() skip rebuilding views when nothing
     * visible changed.
     */
    private var renderedReady = false
    private var renderedBusy = false
    private var renderedLabel = ""
    /**
     * Survives redraws of the car step so a picked but not yet applied preset is kept.
     */
    private var carChoice: CarPreset? = null

    /**
     * This block sits below the fields that render() writes. Placed above them, their initializers
     * would run afterwards and overwrite the values set by the first render.
     */
    init {
        // If startAt is not in the queue, indexOfFirst gives -1, which is clamped to the first
        // step.
        if (startAt != null) pos = queue.indexOfFirst { it.id == startAt }.coerceAtLeast(0)
        render()
    }

    private fun current(): StepInfo? =
        if (checklist) null else (single ?: queue.getOrNull(pos))

    /**
     * With a queue of 3 and pos 2, the else branch fires and the wizard switches to the checklist.
     * A reopened single step always returns to the checklist.
     */
    private fun next() {
        when {
            single != null -> { single = null; checklist = true }
            pos + 1 < queue.size -> pos++
            else -> checklist = true
        }
        render()
    }

    private fun render() {
        root.removeAllViews()
        val s = current()
        when {
            checklist -> renderChecklist()
            // Nothing is drawn when there is no step to show; the view stays empty.
            s == null -> {}
            s.id == StepId.CAR -> renderCar(s)
            s.id == StepId.MODE -> renderMode(s)
            s.id == StepId.ACTIVATE -> renderActivate(s)
            else -> renderStep(s)
        }
    }

    // ── рендер ──

    // На экране очереди — позиция в очереди. При single (из чек-листа) очереди нет,
    // и стрип считается по полной раскладке.
    private fun renderProgress(s: StepInfo) {
        // progress returns the current number and the total for the given id list; the queue is
        // used unless a single step is open.
        val (cur, total) = OnboardingPath.progress(
            if (single != null) OnboardingPath.full(chosen, desktopOk) else queue.map { it.id },
            s.id,
        )
        root.pad(ctx, 20, 20, 20, 24)
        val row = ctx.hbox()
        row.addView(ctx.text(ctx.getString(R.string.onb_step_progress, cur, total), 14f, 600,
            ctx.clr(R.color.on2)), lp(0, WRAP_CONTENT, 1f))
        // Segments up to cur use the primary colour. Width shrinks with the count: 9 steps give
        // 14dp each, 7–8 give 18dp, fewer give 28dp.
        val dots = ctx.hbox(6)
        for (i in 1..total) dots.addView(View(ctx).apply {
            background = ctx.shape(
                ctx.clr(if (i <= cur) R.color.pri else R.color.line), 3)
        }, lp(
            ctx.dp(if (total > 8) 14 else if (total > 6) 18 else 28), ctx.dp(6)))
        row.addView(dots)
        root.addView(row, ctx.lpDp(-1, 48))
    }

    // Обычный шаг: схема и список прокручиваются вместе, действия — снизу.
    private fun renderStep(s: StepInfo) {
        // Readiness is read once per render and stored for onShow; the labels and handlers below
        // all use this same value.
        val done = Readiness.isDone(ctx, s.id).also { shownDone = it }
        renderProgress(s)
        renderTitle(s)
        val content = ctx.vbox()
        // AA_DEV and AA_UNKNOWN get the hint-style mock card even when the step has no hint text.
        val withHint = s.hint != null || s.id == StepId.AA_DEV || s.id == StepId.AA_UNKNOWN
        content.addView(ctx.stepMockCard(Mocks.build(ctx, s.id), withHint),
            lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 4, 0, 0))
        val body = ctx.vbox(10)
        body.pad(ctx, 0, 18, 0, 36)
        if (done) body.addView(ctx.doneChip(ctx.getString(R.string.onb_done_chip)), lp(WRAP_CONTENT, WRAP_CONTENT))
        body.addView(ctx.numberedList(s.listItems(ctx)), lp(MATCH_PARENT, WRAP_CONTENT))
        // Для «Свой лаунчер» у шага уведомлений — своя подсказка.
        (if (s.id == StepId.NOTIF && chosen == BridgeMode.DESKTOP) R.string.step_notif_hint_launcher
         else s.hint)?.let { body.addView(ctx.stepHint(ctx.getString(it)), lp(MATCH_PARENT, WRAP_CONTENT)) }
        content.addView(body, lp(MATCH_PARENT, WRAP_CONTENT))
        // Zero height with weight 1 makes the scroll area take the space left between the header
        // and the actions, which keeps the buttons pinned at the bottom.
        root.addView(fadingScroll(content), lp(MATCH_PARENT, 0, 1f))

        val actions = ctx.vbox(4)
        // FIRST always keeps its own label; every other done step switches to a plain Next.
        val primary = ctx.primaryButton(
            ctx.getString(if (done && s.id != StepId.FIRST) R.string.onb_next else s.primary)
        )
        primary.setOnClickListener { onPrimary(s, done) }
        actions.addView(primary)
        // The extra button shows only while the step is not done, and for BACKGROUND only on
        // Xiaomi devices.
        s.extra?.takeIf { !done && (s.id != StepId.BACKGROUND || Readiness.isXiaomi()) }?.let {
            val extra = ctx.containerButton(ctx.getString(it))
            extra.setOnClickListener { onExtra(s) }
            actions.addView(extra)
        }
        val skip = ctx.linkButton(
            ctx.getString(if (done && s.id != StepId.FIRST) R.string.onb_back else s.skip), 48
        )
        skip.setOnClickListener { onSkip(s, done) }
        actions.addView(skip)
        root.addView(actions, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    // ── шаг выбора пути раскладки (OnboardingPath.queue/modeFor) ──
    // Решает, какие шаги очереди вообще будут. Тап по карточке сразу перестраивает
    // очередь (см. pickMode).
    private fun renderMode(s: StepInfo) {
        // The mode step has no done chip, but readiness is still stored so onShow can redraw it.
        shownDone = Readiness.isDone(ctx, s.id)
        renderProgress(s)
        renderTitle(s)
        val ownLauncher = chosen == BridgeMode.DESKTOP
        // Пояснение, две карточки и предупреждение (при «Свой лаунчер») — одной
        // прокручиваемой группой.
        val content = ctx.vbox(12)
        content.pad(ctx, 0, 4, 0, 24)
        // The MODE step info must carry a body resource; a null body throws here.
        content.addView(ctx.text(ctx.getString(s.body!!), 17f, 400, ctx.clr(R.color.on2)).also {
            it.setLineHeight(ctx.dp(24))
        })
        // The AA card gets !ownLauncher and the launcher card gets ownLauncher, so exactly one of
        // the pair is passed true.
        content.addView(ctx.modeCard(R.drawable.ic_car, ctx.getString(R.string.bm_aa),
            ctx.getString(R.string.step_mode_aa_body), emptyList(), !ownLauncher
        ) { pickMode(BridgeMode.ANDROID_AUTO) },
            lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 4, 0, 0))
        content.addView(ctx.modeCard(R.drawable.ic_plug, ctx.getString(R.string.bm_own_launcher),
            ctx.getString(R.string.step_mode_own_body), listOf("Headswap", "CarDash"),
            ownLauncher) { pickMode(BridgeMode.DESKTOP) },
            lp(MATCH_PARENT, WRAP_CONTENT))
        // The warning block is added only while the own-launcher path is chosen.
        if (ownLauncher) content.addView(ctx.modeWarning(ctx.getString(R.string.step_mode_warn_title),
            ctx.getString(R.string.step_mode_warn_body),
            ctx.getString(R.string.step_mode_warn_risk)), lp(MATCH_PARENT, WRAP_CONTENT))
        root.addView(fadingScroll(content), lp(MATCH_PARENT, 0, 1f))
        val primary = ctx.primaryButton(ctx.getString(s.primary))
        // Records the step as manually done under its key and logs the chosen mode before
        // advancing.
        primary.setOnClickListener {
            ui.setManualDone(s.id.key, true)
            AppLog.i("онбординг, режим: ${chosen.key}")
            next()
        }
        root.addView(primary)
    }

    private fun pickMode(m: BridgeMode) {
        // Выбор сохраняется в AaPrefs сразу; очередь перестраивается под новый путь.
        if (aa.bridgeMode != m) {
            aa.bridgeMode = m
            AppLog.i("настройка: режим моста -> ${m.key} (онбординг)")
        }
        // Rebuilding only on a real change keeps `pos` untouched when the same card is tapped
        // again.
        if (chosen != m) {
            chosen = m
            // The queue is rebuilt while keeping MODE, and `pos` is placed back on it; if it is
            // absent, `pos` falls to 0.
            queue = buildQueue(StepId.MODE)
            pos = queue.indexOfFirst { it.id == StepId.MODE }.coerceAtLeast(0)
        }
        // Redrawing is needed even without a change so the cards reflect the tap.
        render()
    }

    // Шаг активации: заголовок и блок проверки — из PhoneActivationBlock
    // (создаётся один раз и переносится между перерисовками), действия — снизу.
    private fun renderActivate(s: StepInfo) {
        // Created once and reused across redraws. It requires the step's list and hint resources
        // to be non-null.
        val act = activation ?: PhoneActivationBlock(host,
            ctx.resources.getStringArray(s.list!!).toList(), s.hint!!, true).also { activation = it }
        act.refresh()
        val ready = act.ready
        val busy = PhoneActivation.busy
        shownDone = Readiness.isDone(ctx, s.id)
        renderedReady = ready
        renderedBusy = busy
        renderedLabel = act.activateLabel
        renderProgress(s)
        (act.titleView.parent as? ViewGroup)?.removeView(act.titleView)
        root.addView(act.titleView, lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 4, 0, 16))
        (act.view.parent as? ViewGroup)?.removeView(act.view)
        val content = ctx.vbox()
        content.pad(ctx, 0, 4, 0, 36)
        content.addView(act.view, lp(MATCH_PARENT, WRAP_CONTENT))
        root.addView(fadingScroll(content), lp(MATCH_PARENT, 0, 1f))
        val actions = ctx.vbox(4)
        // Three states: ready shows Next and Back; busy shows only Cancel; otherwise it shows the
        // block's activate label plus the manual toggle.
        if (ready) {
            val nextBtn = ctx.primaryButton(ctx.getString(R.string.onb_next))
            nextBtn.setOnClickListener { next() }
            actions.addView(nextBtn)
            val backBtn = ctx.linkButton(ctx.getString(R.string.onb_back), 48)
            backBtn.setOnClickListener { stepBack() }
            actions.addView(backBtn)
        } else if (busy) {
            val cancelBtn = ctx.primaryButton(ctx.getString(R.string.pa_cancel))
            cancelBtn.setOnClickListener { act.cancelNow() }
            actions.addView(cancelBtn)
        } else {
            val activateBtn = ctx.primaryButton(act.activateLabel)
            activateBtn.setOnClickListener { act.activateNow() }
            actions.addView(activateBtn)
            val manualBtn = ctx.containerButton(ctx.getString(R.string.pa_manual_toggle))
            manualBtn.setOnClickListener { act.toggleManual() }
            actions.addView(manualBtn)
        }
        root.addView(actions, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    // «Мой автомобиль»: пресет применяет настройки AA одним тапом.
    // «Продолжить» активна только после выбора пресета.
    private fun renderCar(s: StepInfo) {
        shownDone = Readiness.isDone(ctx, s.id)
        renderProgress(s)
        renderTitle(s)
        val prefs = AaPrefs(ctx)
        // Выбор хранится в поле экрана между перерисовками.
        if (carChoice == null) carChoice = prefs.carPreset
        val continueBtn = ctx.primaryButton(ctx.getString(s.primary))
        // The local function closes over continueBtn. It runs after each pick and once after
        // setup, so Continue starts disabled when there is no preset.
        fun refresh() {
            continueBtn.isEnabled = carChoice != null
            continueBtn.alpha = if (carChoice != null) 1f else 0.45f
        }
        // The chooser callback only stores the choice; nothing is applied until Continue is
        // tapped.
        val carChooser = CarChooser(ctx, false) { preset ->
            carChoice = preset
            refresh()
        }
        carChoice?.let { carChooser.show(it) }
        val content = ctx.vbox(12)
        content.pad(ctx, 0, 4, 0, 24)
        content.addView(ctx.text(ctx.getString(s.body!!), 17f, 400, ctx.clr(R.color.on2)).also {
            it.setLineHeight(ctx.dp(24))
        })
        content.addView(carChooser.view, lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 8, 0, 0))
        root.addView(fadingScroll(content), lp(MATCH_PARENT, 0, 1f))
        continueBtn.setOnClickListener {
            // Guards against a tap with no preset, even though the button is disabled in that
            // case.
            val preset = carChoice ?: return@setOnClickListener
            prefs.applyCar(preset)
            // Пресет может задать и fps рабочего стола.
            preset.settings.desktopFps?.let { DexPrefs(ctx).desktopFps = it }
            AppLog.i("онбординг, мой автомобиль: ${preset.name}, применены ${preset.settings}")
            next()
        }
        refresh()
        val actions = ctx.vbox(4)
        actions.addView(continueBtn)
        val skip = ctx.linkButton(ctx.getString(s.skip), 48)
        // Skipping marks the step done without applying any preset.
        skip.setOnClickListener {
            AppLog.i("онбординг, мой автомобиль: пропущен")
            ui.setManualDone(s.id.key, true)
            next()
        }
        actions.addView(skip)
        root.addView(actions, lp(MATCH_PARENT, WRAP_CONTENT))
    }

    // ── скролл ──

    private fun fadingScroll(content: View): ScrollView =
        ScrollView(ctx).apply {
            // Overscroll glow is off, and a 24dp fading edge signals content beyond the visible
            // area.
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(ctx.dp(24))
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = true
            addView(content)
        }

    private fun renderTitle(s: StepInfo) =
        root.addView(ctx.text(ctx.getString(s.title), 24f, 600).apply {
            // Negative letter spacing tightens the large title.
            letterSpacing = -0.01f; setLineHeight(ctx.dp(30))
        }, lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 4, 0, 16))

    // ── действия ──

    private fun onPrimary(s: StepInfo, done: Boolean) {
        // «Продолжить» у готового шага — всегда следующий, не повтор действия.
        if (done && s.id != StepId.FIRST) { next(); return }
        // MODE and ACTIVATE do nothing here because their own renderers supply their buttons.
        when (s.id) {
            StepId.FIRST -> { ui.setManualDone(s.id.key, true); next() }
            StepId.DEVMODE -> Readiness.openDeviceInfo(ctx)
            StepId.BLUETOOTH -> Readiness.openBluetoothSettings(ctx)
            StepId.NOTIF -> requestNotifications()
            StepId.CAR -> next()
            StepId.MODE, StepId.ACTIVATE -> {}
            StepId.AA_DEV, StepId.AA_UNKNOWN -> Actions.openAaSettings(ctx)
            StepId.AUTOSTART -> Actions.startServerFromUi(ctx)
            // Battery optimisation is handled first; once it is allowed, the same button opens
            // Xiaomi autostart.
            StepId.BACKGROUND ->
                if (!Readiness.batteryOk(ctx)) Readiness.requestIgnoreBattery(ctx)
                else Readiness.openXiaomiAutostart(ctx)
            StepId.MIC -> requestMic()
            StepId.LOCATION -> Readiness.openLocationSettings(ctx)
        }
    }

    // Доп. кнопка шага: для фоновой работы — автозапуск Xiaomi.
    private fun onExtra(s: StepInfo) {
        // A failure to open the system screen is logged and does not propagate.
        try {
            when (s.id) {
                StepId.BACKGROUND -> Readiness.openXiaomiAutostart(ctx)
                else -> {}
            }
        } catch (e: Exception) {
            AppLog.e("шаг ${s.id}: не открыть системный экран", e)
        }
    }

    // «Пропустить»: ручные шаги отмечаются выполненными; у готового шага — назад.
    private fun onSkip(s: StepInfo, done: Boolean) {
        // For a done step (except FIRST) the link acts as Back, matching its label set in
        // renderStep.
        if (done && s.id != StepId.FIRST) { stepBack(); return }
        when (s.id) {
            StepId.FIRST -> stepBack()
            // Only these manual steps are marked done when skipped. NOTIF, MIC and the others just
            // advance without marking, so their checklist status depends on Readiness alone.
            StepId.DEVMODE, StepId.BLUETOOTH,
            StepId.AA_DEV, StepId.AA_UNKNOWN, StepId.AUTOSTART, StepId.BACKGROUND,
            StepId.LOCATION -> { ui.setManualDone(s.id.key, true); next() }
            else -> next()
        }
    }

    /**
     * If onBack did not handle it (it then also set onboardingDone), the host leaves the screen.
     */
    private fun stepBack() { if (!onBack()) host.back() }

    private fun requestNotifications() {
        // The runtime dialog is used only on API 33+ and only on the first ask. Otherwise the
        // app's notification settings open. Request code 1.
        if (Build.VERSION.SDK_INT >= 33 && firstAsk(Manifest.permission.POST_NOTIFICATIONS)) {
            markAsked(Manifest.permission.POST_NOTIFICATIONS)
            host.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        } else {
            ctx.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    // Микрофон: если диалог уже не покажется (отказ без объяснения) —
    // ведём в настройки приложения.
    private fun requestMic() {
        val perm = Manifest.permission.RECORD_AUDIO
        // The dialog is shown on the first ask or when a rationale is allowed. Otherwise the app
        // details screen opens. Request code 2.
        if (firstAsk(perm) || host.shouldShowRequestPermissionRationale(perm)) {
            markAsked(perm)
            host.requestPermissions(arrayOf(perm), 2)
        } else Readiness.appDetails(ctx)
    }

    /**
     * Ask flags share the manual-done store under an "asked_" prefix, for example
     * "asked_android.permission.RECORD_AUDIO".
     */
    private fun firstAsk(perm: String) = !ui.isManualDone("asked_$perm")
    private fun markAsked(perm: String) = ui.setManualDone("asked_$perm", true)

    // ── чек-лист ──

    private fun renderChecklist() {
        root.pad(ctx, 20, 20, 20, 24)
        val header = ctx.hbox()
        header.addView(ctx.text(ctx.getString(R.string.onb_checklist_title), 14f, 600,
            ctx.clr(R.color.on2)), lp(0, WRAP_CONTENT, 1f))
        root.addView(header, ctx.lpDp(-1, 48))
        val content = ctx.vbox(12)
        content.pad(ctx, 0, 8, 0, 8)
        val stages = checklistSteps()
        // With 5 of 7 steps ready, the headline uses the count string with 5 and 7; when all are
        // ready, it uses the all-ready string.
        val ready = stages.count { Readiness.isDone(ctx, it.id) }
        content.addView(ctx.text(if (ready == stages.size) ctx.getString(R.string.onb_all_ready)
             else ctx.getString(R.string.onb_ready_count, ready, stages.size), 28f, 600).apply {
            letterSpacing = -0.01f; setLineHeight(ctx.dp(34))
        })
        content.addView(ctx.text(ctx.getString(R.string.onb_checklist_hint), 17f, 400,
            ctx.clr(R.color.on2)).also {
            it.setLineHeight(ctx.dp(24))
        })
        val card = ctx.card(24)
        card.pad(ctx, 0, 6, 0, 6)
        stages.forEach { card.addView(checkRow(it), ctx.lpDp(-1, 60)) }
        content.addView(card, lp(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 8, 0, 0))
        root.addView(fadingScroll(content), lp(MATCH_PARENT, 0, 1f))
        val doneBtn = ctx.primaryButton(ctx.getString(R.string.onb_done))
        // Finishing marks onboarding done and leaves the screen through the host.
        doneBtn.setOnClickListener {
            ui.onboardingDone = true; host.back()
        }
        root.addView(doneBtn)
    }

    // Строка чек-листа: отметка и статус шага. Тап — открыть шаг отдельно.
    private fun checkRow(s: StepInfo): View {
        val done = Readiness.isDone(ctx, s.id)
        val auto = Readiness.auto(ctx, s.id)
        // Status depends on done and whether auto is null. Done with null gives "marked", done
        // with non-null gives "ready", not done with null gives "unmarked", and not done with
        // non-null gives "off".
        val status = when {
            done -> ctx.getString(if (auto == null) R.string.onb_status_marked else R.string.onb_status_ready)
            auto == null -> ctx.getString(R.string.onb_status_unmarked)
            else -> ctx.getString(R.string.onb_status_off)
        }
        val statusColor = if (done) R.color.ok else if (auto == null) R.color.on2 else R.color.warn
        val row = ctx.hbox(14)
        row.pad(ctx, 20, 0, 16, 0)
        row.background = ctx.rippleBg(null, 0)
        row.isClickable = true
        // The tap reopens the step as `single`, so its progress strip counts over the full path
        // and next() returns to the checklist.
        row.setOnClickListener { single = s; checklist = false; render() }
        // The mark follows the status: a filled check when done, a hollow outline when auto is
        // null, and a warning "!" otherwise.
        val mark = FrameLayout(ctx)
        if (done) {
            mark.background = ctx.oval(ctx.clr(R.color.ok))
            mark.addView(ctx.icon(R.drawable.ic_check, 16, ctx.clr(R.color.onok)),
                FrameLayout.LayoutParams(ctx.dp(16), ctx.dp(16), Gravity.CENTER))
        } else if (auto == null) {
            mark.background = GradientDrawable().apply {
                setShape(GradientDrawable.OVAL); setColor(Color.TRANSPARENT)
                setStroke(ctx.dp(2), ctx.clr(R.color.line))
            }
        } else {
            mark.background = ctx.oval(ctx.clr(R.color.warn))
            mark.addView(ctx.text("!", 16f, 700, ctx.clr(R.color.warnc)).apply {
                gravity = Gravity.CENTER
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        row.addView(mark, lp(ctx.dp(28), ctx.dp(28)))
        val labels = ctx.vbox(1)
        labels.addView(ctx.text(ctx.getString(s.short), 16f, 500))
        labels.addView(ctx.text(status, 13f, 500, ctx.clr(statusColor)))
        row.addView(labels, lp(0, WRAP_CONTENT, 1f))
        row.addView(ctx.icon(R.drawable.ic_chevron, 20, ctx.clr(R.color.on2)))
        return row
    }
}
