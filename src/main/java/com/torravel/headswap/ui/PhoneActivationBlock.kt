/*
 * Builds and drives the UI block that starts phone activation, in one of two layouts chosen by
 * `embedded`: a guided, step-list layout, or a card with labelled port and code fields plus an
 * "again" button. Button handlers pass through permission and developer-setting checks before
 * calling PhoneActivation.start. refresh rebuilds every visible state from PhoneActivation.status,
 * PhoneActivation.busy, DelegatedDesktopAccess.status and PhoneActivationState. Local flags such
 * as editing, tried and collected carry state between refresh calls. Handlers call refresh
 * themselves after they act, and outside callers must call it again whenever activation progress
 * or access changes.
 */
package com.torravel.headswap.ui

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.torravel.headswap.AppLog
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.dex.AdbReason
import com.torravel.headswap.dex.DelegatedDesktopAccess
import com.torravel.headswap.dex.PhoneActivation
import com.torravel.headswap.dex.PhoneActivationPolicy
import com.torravel.headswap.dex.PhoneActivationState
import com.torravel.headswap.dex.VdmDesktop

/**
 * When `unpairedSteps` is null, a default three-step list is shown; `embedded` fixes the layout
 * once, in init, and also decides which branches refresh and the activate button's click handler
 * take.
 */
class PhoneActivationBlock(
    private val host: MainActivity,
    private val unpairedSteps: List<String>? = null,
    private val hintRes: Int = R.string.pa_hint,
    private val embedded: Boolean = false,
) {
    /**
     * Set only when onActivate has asked the host for permissions, so onPermissionResult resumes
     * begin once and ignores any other permission result.
     */
    private var awaitingPermission = false
    /**
     * Nonce of the expired attempt whose failure has already been collected, so attempt calls
     * collectFailure at most once per nonce.
     */
    private var collected: String? = null
    /**
     * Card layout only: true after "again" is tapped, which keeps the form visible even while
     * access is READY.
     */
    private var editing = false
    /**
     * True when no activation is running and delegated access reports READY; recomputed on every
     * refresh.
     */
    var ready = false
        private set
    /**
     * Null until the first embedded refresh, so the step list is always built once, then rebuilt
     * only when the paired state flips.
     */
    private var stepsPaired: Boolean? = null
    /**
     * Card layout only: set once a run has been seen busy after editing, so a later FAILED step is
     * shown and a later success can close the form.
     */
    private var tried = false

    private val activity = host
    private val state = PhoneActivationState(activity)
    val view = activity.vbox(8)

    /**
     * Kept in sync by refresh: the "again" label once paired or READY, otherwise the first-time
     * label.
     */
    var activateLabel = activity.getString(R.string.pa_button)
        private set
    private val title: TextView
    val titleView: TextView
        get() = title
    private val status: TextView
    private val activate: LinearLayout
    private val cancel: LinearLayout
    private val manualToggle: LinearLayout
    private val manualBox: LinearLayout
    private val forget: LinearLayout
    private val again: LinearLayout
    private val activationTitle: TextView
    private val card: LinearLayout
    private val steps: LinearLayout
    private val pairPort: EditText
    private val code: EditText
    private val connectPort: EditText

    init {
        title = activity.text(activity.getString(R.string.pa_title), 24f, 600).apply {
            letterSpacing = -0.01f
            lineHeight = activity.dp(30)
        }
        status = activity.text("", 16f, 600)
        activate = if (embedded) activity.primaryButton(activity.getString(R.string.pa_button))
        else activity.primaryButton(activity.getString(R.string.pa_button), heightDp = 52, sp = 16f)
        // Embedded mode goes straight to the permission-checked start, while the card decides
        // between manual and plain activation from its field contents.
        activate.setOnClickListener { if (embedded) onActivate() else onActivateCard() }
        cancel = activity.tonalButton(activity.getString(R.string.pa_cancel)).also {
            it.setOnClickListener { PhoneActivation.cancel(activity) }
        }
        manualBox = activity.vbox(if (embedded) 8 else 12)
        manualToggle = activity.containerButton(activity.getString(R.string.pa_manual_toggle)).also {
            it.setOnClickListener {
                manualBox.visibility = if (manualBox.visibility == View.VISIBLE) View.GONE
                else View.VISIBLE
            }
        }
        forget = activity.linkButton(activity.getString(R.string.pa_forget), 48, 15f).also {
            it.setOnClickListener {
                PhoneActivation.forgetPairing(activity)
                Toast.makeText(activity, R.string.pa_forget_done, Toast.LENGTH_SHORT).show()
                refresh()
            }
        }
        again = activity.outlineButton(activity.getString(R.string.pa_again), heightDp = 52, sp = 16f).also {
            it.setOnClickListener { editing = true; tried = false; refresh() }
        }
        activationTitle = activity.sectionTitle(activity.getString(R.string.pa_card_title))
        card = activity.vbox(12).apply {
            background = activity.shape(activity.clr(R.color.surf), 20)
            pad(activity, 16, 16, 16, 16)
        }
        steps = activity.vbox()

        // Each branch assigns pairPort, code and connectPort exactly once, as the vals require;
        // the two layouts differ in field order and in where status, activate and cancel are
        // placed.
        if (embedded) {
            view.addView(status, lp(WRAP_CONTENT, WRAP_CONTENT).margins(activity, 0, 0, 8, 8))
            view.addView(activity.stepMockCard(Mocks.developerOptions(activity), true), lp(MATCH_PARENT, WRAP_CONTENT))
            view.addView(steps, lp(MATCH_PARENT, WRAP_CONTENT).margins(activity, 0, 18, 0, 0))
            view.addView(activity.stepHint(activity.getString(hintRes)), lp(MATCH_PARENT, WRAP_CONTENT))
            view.addView(
                activate, activity.lpDp(-1, 64).margins(activity, 0, 8, 0, 0)
            )
            view.addView(cancel, activity.lpDp(-1, 52))
            view.addView(manualToggle, activity.lpDp(-1, 56))
            // Manual fields start collapsed in embedded mode and open only through manualToggle or
            // toggleManual.
            manualBox.visibility = View.GONE
            manualBox.addView(
                activity.text(activity.getString(R.string.pa_manual_hint), 13f, 400, activity.clr(R.color.on2)),
                lp(WRAP_CONTENT, WRAP_CONTENT).margins(activity, 8, 0, 8, 0)
            )
            pairPort = field(activity.getString(R.string.pa_field_pair_port))
            code = field(activity.getString(R.string.pa_field_code))
            connectPort = field(activity.getString(R.string.pa_field_connect_port))
            for (input in listOf(pairPort, code, connectPort)) {
                manualBox.addView(input, activity.lpDp(-1, 52))
            }
            manualBox.addView(
                activity.tonalButton(activity.getString(R.string.pa_manual_go)).also {
                    it.setOnClickListener { onManual() }
                }, activity.lpDp(-1, 52)
            )
            view.addView(manualBox, lp(MATCH_PARENT, WRAP_CONTENT))
            view.addView(forget, activity.lpDp(-1, 48))
        } else {
            // Outlined fields with fixed numeric hints; in this layout manualBox is always visible
            // inside the card, since nothing here hides it.
            connectPort = field("43313", outlined = true)
            code = field("278263", outlined = true)
            pairPort = field("43331", outlined = true)
            manualBox.addView(labeled(R.string.pa_card_port_main, connectPort), lp(MATCH_PARENT, WRAP_CONTENT))
            val divider = View(activity).apply { background = activity.shape(activity.clr(R.color.surf2), 1) }
            val dividerLp = activity.lpDp(activity.dp(64), 2).apply { gravity = Gravity.CENTER_HORIZONTAL }
            manualBox.addView(divider, dividerLp)
            manualBox.addView(labeled(R.string.pa_card_code, code), lp(MATCH_PARENT, WRAP_CONTENT))
            manualBox.addView(labeled(R.string.pa_card_port_popup, pairPort), lp(MATCH_PARENT, WRAP_CONTENT))
            card.addView(manualBox, lp(MATCH_PARENT, WRAP_CONTENT))
            card.addView(status, lp(MATCH_PARENT, WRAP_CONTENT))
            card.addView(activate, activity.lpDp(-1, 52))
            card.addView(cancel, activity.lpDp(-1, 52))
            view.addView(activationTitle, lp(WRAP_CONTENT, WRAP_CONTENT))
            view.addView(card, lp(MATCH_PARENT, WRAP_CONTENT))
            view.addView(again, activity.lpDp(-1, 52).margins(activity, 0, 8, 0, 0))
        }
        // First refresh fills the title, status and visibilities before the view is shown.
        refresh()
    }

    private fun labeled(labelRes: Int, field: EditText) = activity.vbox(6).apply {
        addView(activity.text(activity.getString(labelRes), 13f, 400, activity.clr(R.color.on2)))
        addView(field, activity.lpDp(-1, 48))
    }

    /**
     * Derives the status line and colour, the ready flag, the title, the step list and every
     * button's visibility from current activation and access state; it is safe to call repeatedly.
     */
    fun refresh() {
        val activationStatus = PhoneActivation.status
        val access = DelegatedDesktopAccess.status(activity)
        val paired = state.paired
        val busy = PhoneActivation.busy
        // A failure is shown only when access is not READY, or in the card after the user edited
        // and retried; for example, with step FAILED, access READY, embedded false, editing true
        // and tried true, the failure is shown even though access works.
        val failedShown =
            !busy && activationStatus.step == PhoneActivation.Step.FAILED && (access != DelegatedDesktopAccess.Status.READY || (!embedded && editing && tried))
        val (line, colorRes) = when {
            // While busy, the current step's text wins over both the failure text and the access
            // summary.
            busy -> activity.getString(stepText(activationStatus.step)) to R.color.warn
            failedShown -> activity.getString(
                R.string.pa_s_failed,
                activationStatus.detail ?: (activationStatus.reason ?: AdbReason.INTERNAL).messageRes.let(activity::getString)
            ) to R.color.warn

            else -> attempt(access, state)
        }
        ready = !busy && access == DelegatedDesktopAccess.Status.READY
        title.text = activity.getString(if (ready) R.string.bm_act_on else R.string.pa_title)
        title.setTextColor(activity.clr(if (ready) R.color.ok else R.color.on))
        // The status line is hidden when access is READY or when idle with plain "off" text (or,
        // in the card, "lost" text), because the title and buttons already convey that; a shown
        // failure always stays visible.
        val hideStatus = !failedShown && (ready || !busy && (line == activity.getString(R.string.bm_act_off) || (!embedded && line == activity.getString(
            R.string.bm_act_lost
        ))))
        status.text = line
        status.setTextColor(activity.clr(colorRes))
        status.visibility = if (hideStatus) View.GONE else View.VISIBLE
        if (embedded && stepsPaired != paired) {
            stepsPaired = paired
            steps.removeAllViews()
            // Once paired, a single paired-step line replaces the numbered setup steps.
            val list = if (paired) listOf(activity.getString(R.string.pa_step_paired))
            else unpairedSteps ?: listOf(R.string.pa_step_1, R.string.pa_step_2, R.string.pa_step_3).map { r -> activity.getString(r) }
            steps.addView(
                activity.numberedList(list),
                lp(MATCH_PARENT, WRAP_CONTENT)
            )
        }
        activateLabel = activity.getString(
            if (paired || access == DelegatedDesktopAccess.Status.READY) R.string.pa_button_again else R.string.pa_button
        )
        if (!embedded) {
            // In the card, a busy pass marks the attempt as tried; the first later pass that finds
            // access READY and no FAILED step ends editing and clears tried, collapsing the form
            // back to "again".
            if (busy) tried = true else if (ready && tried && activationStatus.step != PhoneActivation.Step.FAILED) {
                editing = false; tried = false
            }
            // The form stays up while busy, while not ready, or while editing; "again" appears
            // only when the form is hidden.
            val showForm = busy || !ready || editing
            activationTitle.visibility = if (showForm) View.VISIBLE else View.GONE
            card.visibility = if (showForm) View.VISIBLE else View.GONE
            again.visibility = if (showForm) View.GONE else View.VISIBLE
            activate.visibility = if (busy) View.GONE else View.VISIBLE
            cancel.visibility = if (busy) View.VISIBLE else View.GONE
        } else {
            (activate.getChildAt(0) as TextView).text = activateLabel
            // In embedded mode activate, cancel and the toggle stay hidden here; the label is
            // still written to the button and exposed through activateLabel.
            activate.visibility = View.GONE
            cancel.visibility = View.GONE
            manualToggle.visibility = View.GONE
            // A running activation collapses the manual fields so they cannot be submitted
            // mid-run.
            if (busy) manualBox.visibility = View.GONE
            forget.visibility = if (paired && !busy) View.VISIBLE else View.GONE
        }
    }

    /**
     * Lists only runtime permissions that are not yet granted: notifications from API 33 and
     * local-network access from API 37, so older devices get an empty list.
     */
    private fun missingPermissions(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) add(
            "android.permission.POST_NOTIFICATIONS"
        )
        if (Build.VERSION.SDK_INT >= 37 && activity.checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") != PackageManager.PERMISSION_GRANTED) add(
            "android.permission.ACCESS_LOCAL_NETWORK"
        )
    }

    fun activateNow() {
        onActivate()
    }

    fun cancelNow() {
        PhoneActivation.cancel(activity)
    }

    fun toggleManual() {
        if (PhoneActivation.busy) return
        manualBox.visibility = if (manualBox.visibility == View.VISIBLE) View.GONE
        else View.VISIBLE
    }

    /**
     * Runs begin whether or not the permissions were granted; begin's own checks then report what
     * is still missing.
     */
    fun onPermissionResult() {
        if (!awaitingPermission) return
        awaitingPermission = false
        begin()
    }

    /**
     * Ignored while a run is in progress; otherwise it requests any missing permissions first and
     * proceeds to begin only when none are missing.
     */
    private fun onActivate() {
        if (PhoneActivation.busy) return
        val missing = missingPermissions()
        if (missing.isNotEmpty()) {
            awaitingPermission = true
            host.requestPermissions(missing.toTypedArray(), REQ_PHONE_ACTIVATION); return
        }
        begin()
    }

    /**
     * Checks, in order, wireless debugging (already paired only), USB debugging, and notifications
     * (first pairing only); the first failing check shows a warning and returns without starting.
     */
    private fun begin() {
        val first = !state.paired
        AppLog.i(
            "PHONE activate paired=${state.paired} ${VdmDesktop.debugSettingsRaw(activity)} usbMissing=${
                VdmDesktop.usbDebugMissing(
                    activity
                )
            } " + "notif=${activity.getSystemService(NotificationManager::class.java)!!.areNotificationsEnabled()}"
        )

        // A missing setting reads as the default 1, so only an explicit 0 blocks an already-paired
        // start.
        if (!first && Settings.Global.getInt(
                activity.contentResolver, ADB_WIFI_ENABLED, 1
            ) == 0
        ) {
            status.text = activity.getString(R.string.pa_need_wifi_debug)
            status.setTextColor(activity.clr(R.color.warn))
            status.visibility = View.VISIBLE
            // If the block is not on screen, the status text would go unseen, so the same message
            // is also shown as a toast.
            if (!view.isAttachedToWindow) Toast.makeText(
                activity, R.string.pa_need_wifi_debug, Toast.LENGTH_LONG
            ).show()
            // runCatching swallows the failure if developer settings cannot be opened, leaving the
            // status warning in place.
            runCatching { activity.startActivity(PhoneActivation.developerSettingsIntent()) }
            return
        }

        if (VdmDesktop.usbDebugMissing(activity)) {
            status.text = activity.getString(R.string.pa_need_usb_debug)
            status.setTextColor(activity.clr(R.color.warn))
            status.visibility = View.VISIBLE
            if (!view.isAttachedToWindow) Toast.makeText(
                activity, R.string.pa_need_usb_debug, Toast.LENGTH_LONG
            ).show()
            runCatching { activity.startActivity(PhoneActivation.developerSettingsIntent()) }
            return
        }

        if (first && !activity.getSystemService(NotificationManager::class.java)!!
                .areNotificationsEnabled()
        ) {
            status.text = activity.getString(R.string.pa_need_notif)
            status.setTextColor(activity.clr(R.color.warn))
            status.visibility = View.VISIBLE
            // Reveals the manual fields alongside the notification warning.
            manualBox.visibility = View.VISIBLE
            if (!view.isAttachedToWindow) Toast.makeText(
                activity, R.string.pa_need_notif, Toast.LENGTH_LONG
            ).show()
            return
        }
        PhoneActivation.start(activity)
        // On a first pairing, developer settings open right after start is called.
        if (first) runCatching {
            activity.startActivity(
                PhoneActivation.developerSettingsIntent()
            )
        }
        refresh()
    }

    /**
     * Runs the manual path when any field has non-blank text; otherwise it runs the plain
     * permission-checked path.
     */
    private fun onActivateCard() {
        // If any manual field has text, the primary button runs the manual activation; otherwise the CTA runs the plain one.
        if (listOf(pairPort, code, connectPort).any { it.text?.isNotBlank() == true }) onManual()
        else onActivate()
    }

    /**
     * Parses blank or non-numeric fields as 0 and validates what the pairing state needs: unpaired
     * needs a pair port and code, paired needs a connect port. Each check stops at the first bad
     * field and sets that field's error.
     */
    private fun onManual() {
        if (PhoneActivation.busy) return
        val pp = pairPort.text.toString().toIntOrNull() ?: 0
        val cp = connectPort.text.toString().toIntOrNull() ?: 0
        val c = code.text.toString().trim()
        if (!state.paired) {
            if (!PhoneActivationPolicy.isValidPort(pp)) {
                pairPort.error = activity.getString(R.string.pa_field_bad_port); return
            }
            if (!PhoneActivationPolicy.isValidCode(c)) {
                code.error = activity.getString(R.string.pa_field_bad_code); return
            }
        } else {
            if (!PhoneActivationPolicy.isValidPort(cp)) {
                connectPort.error = activity.getString(R.string.pa_field_bad_port); return
            }
        }
        // When unpaired, a blank connect port stays 0 and is allowed through, while a non-zero one
        // must still be valid.
        if (cp != 0 && !PhoneActivationPolicy.isValidPort(cp)) {
            connectPort.error = activity.getString(R.string.pa_field_bad_port); return
        }
        // Once paired, the pair port and code are sent as 0 and null, so stale field contents are
        // not reused.
        PhoneActivation.start(
            activity, if (state.paired) 0 else pp, if (state.paired) null else c, cp
        )
        // The code is cleared after submission; the ports are left for reuse.
        code.text.clear()
        refresh()
    }

    /**
     * Returns the idle status line and colour; a pending attempt (non-null nonce) takes priority
     * over the plain access summary.
     */
    private fun attempt(access: DelegatedDesktopAccess.Status, state: PhoneActivationState): Pair<String, Int> {
        val nonce = state.nonce
        if (nonce != null) when (state.progress(access == DelegatedDesktopAccess.Status.READY)) {
            // Success clears the saved attempt and falls through to the access summary below.
            PhoneActivationPolicy.Progress.READY -> state.clear()
            PhoneActivationPolicy.Progress.PENDING -> return activity.getString(R.string.pa_s_pending) to R.color.warn
            PhoneActivationPolicy.Progress.EXPIRED -> {
                // Collect the failure reason once per expired attempt.
                if (!state.failureChecked && collected != nonce) {
                    collected = nonce
                    PhoneActivation.collectFailure(activity)
                }
                // The failure may still be null right after collectFailure is called, so the
                // generic expired text is used until a reason arrives.
                val reason = state.failure
                if (access != DelegatedDesktopAccess.Status.READY)
                    return (if (reason != null) activity.getString(R.string.pa_s_expired_why, reason) else activity.getString(R.string.pa_s_expired)) to R.color.warn
                // An expired attempt is dropped once access is READY anyway, and the READY line is
                // shown instead.
                state.clear()
            }
        }
        return when (access) {
            DelegatedDesktopAccess.Status.READY -> activity.getString(R.string.bm_act_on) to R.color.ok
            DelegatedDesktopAccess.Status.PERMISSION_LOST -> activity.getString(R.string.bm_act_lost) to R.color.warn
            DelegatedDesktopAccess.Status.INACTIVE -> activity.getString(R.string.bm_act_off) to R.color.warn
        }
    }

    /**
     * Steps without their own text, such as the initial search, show the searching text.
     */
    private fun stepText(step: PhoneActivation.Step) = when (step) {
        PhoneActivation.Step.WAIT_CODE -> R.string.pa_s_wait_code
        PhoneActivation.Step.PAIRING -> R.string.pa_s_pairing
        PhoneActivation.Step.CONNECTING -> R.string.pa_s_connecting
        PhoneActivation.Step.STARTING -> R.string.pa_s_starting
        else -> R.string.pa_s_searching
    }

    private companion object {
        /**
         * Request code passed to requestPermissions.
         */
        const val REQ_PHONE_ACTIVATION = 42

        /**
         * Global setting key read in begin to check whether wireless debugging is enabled.
         */
        const val ADB_WIFI_ENABLED = "adb_wifi_enabled"
    }

    /**
     * Builds a single-line, numbers-only field; `outlined` switches to the bordered card style
     * with tighter side padding.
     */
    private fun field(hint: String, outlined: Boolean = false) = EditText(activity).apply {
        this.hint = hint
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        setTextColor(activity.clr(R.color.on))
        setHintTextColor(activity.clr(R.color.on2))
        background = if (outlined) activity.shape(activity.clr(R.color.bg), 12, activity.clr(R.color.line), 1)
        else activity.shape(activity.clr(R.color.surf2), 14)
        pad(activity, if (outlined) 14 else 16, 0, if (outlined) 14 else 16, 0)
        isSingleLine = true
        inputType = InputType.TYPE_CLASS_NUMBER
        typeface = activity.sans(400)
    }
}
