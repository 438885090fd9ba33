/*
 * Runs a log diagnosis and shows its outcome on a screen whose content column is rebuilt from
 * scratch at each state change. The constructor shows a spinner and starts DiagRunner. Its
 * callback either swaps in a failure message or stores the result and calls render. render
 * rebuilds every card from the fields top, open, notHelped, helped and logOpen. Each click handler
 * changes those fields before calling render again, so new state must be in place before that
 * call. The log toggle is the exception: it flips visibility in place and records the choice in
 * logOpen so a later rebuild restores it.
 */
package com.torravel.headswap.ui

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.torravel.headswap.MainActivity
import com.torravel.headswap.R
import com.torravel.headswap.diag.DiagActions
import com.torravel.headswap.diag.DiagFeedback
import com.torravel.headswap.diag.DiagRunner
import com.torravel.headswap.diag.LogDiag

/**
 * Shows the causes the log analyzer found, most likely first. The open cause lists its fixes and asks
 * whether they helped: "helped" records it and shows a confirmation, "not helped" marks it and opens the
 * next cause not yet tried. A button to send the report is always offered.
 */
class DiagScreen(host: MainActivity) : Screen(host) {

    override val view: View
    /**
     * Only this column is cleared and refilled. body wraps it with padding inside the scaffold, so
     * each rebuild leaves the title bar and back action untouched.
     */
    private val content: LinearLayout = ctx.vbox(12)

    /**
     * Stays null until the analysis succeeds, and findCause returns null until then. findCause
     * searches all causes here, not just the shortlist in top.
     */
    private var result: LogDiag.Result? = null
    /**
     * The order matters twice: index 0 gets the "likely" chip, and onNotHelped moves through
     * causes in this order.
     */
    private var top: List<LogDiag.Cause> = emptyList()
    /**
     * Ids are only added, never removed, so a ruled-out card stays dimmed and chipped for the rest
     * of the screen's life. Its size is compared with top.size to pick the lead text.
     */
    private val notHelped = HashSet<String>()
    /**
     * Id of the single expanded card. It becomes null once every cause in top is ruled out,
     * leaving all cards collapsed.
     */
    private var open: String? = null
    /**
     * Once set, render shows only the confirmation banner and the done button. Nothing resets it.
     */
    private var helped: LogDiag.Cause? = null
    /**
     * Ids whose evidence log is expanded. It outlives rebuilds so a reopened card keeps its log
     * open.
     */
    private val logOpen = HashSet<String>()

    init {
        with(ctx) {
            content.addView(hbox(12).apply {
                pad(ctx, 8, 8, 8, 8)
                addView(ProgressBar(ctx).apply {
                    isIndeterminate = true; indeterminateTintList = ColorStateList.valueOf(clr(R.color.acc))
                }, lpDp(dp(28), 28))
                addView(text(ctx.getString(R.string.diag_analyzing), 16f, 400, clr(R.color.on2)))
            }, lp(MATCH_PARENT, WRAP_CONTENT))
        }

        val body = ctx.vbox().apply {
            pad(ctx, 16, 4, 16, 16)
            addView(content, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        view = scaffold(ctx, ctx.getString(R.string.diag_title), { host.back() }, body)

        DiagRunner.run(ctx) { r ->
            r.onSuccess { showResult(it) }.onFailure { showFailed() }
        }
    }

    private fun showFailed() {
        with(ctx) {
            content.removeAllViews()
            content.addView(text(ctx.getString(R.string.diag_failed), 16f, 400, clr(R.color.warn))
                .apply { pad(ctx, 8, 8, 8, 8) })
            // With no result to act on, the send button is the main action and is styled as
            // primary.
            addSend(primary = true)
        }
    }

    private fun showResult(r: LogDiag.Result) {
        result = r
        top = LogDiag.top(r.causes)
        // The first cause starts expanded. If the shortlist is empty, open is null and render
        // shows emptyCard instead.
        open = top.firstOrNull()?.id
        render()
    }

    private fun findCause(id: String) = result?.causes?.firstOrNull { it.id == id }

    private fun render() {
        with(ctx) {
            content.removeAllViews()
            val h = helped
            if (h != null) {
                content.addView(helpedBanner(h), lp(MATCH_PARENT, WRAP_CONTENT))
                content.addView(primaryButton(ctx.getString(R.string.diag_done)).apply {
                    setOnClickListener { host.back() }
                }, LinearLayout.LayoutParams(MATCH_PARENT, dp(64)).margins(ctx, 0, 12, 0, 0))
                // Returning here skips the cause list, the old-version note and the send button,
                // so the confirmation stands alone.
                return
            }
            if (top.isEmpty()) {
                content.addView(emptyCard(), lp(MATCH_PARENT, WRAP_CONTENT))
            } else {
                // Branches are checked in order. Example: with three causes, three ruled out gives
                // the all-failed text, one ruled out gives the "next" text, none ruled out gives
                // the plural text with count 3. A single untouched cause gets its own text.
                val lead = when {
                    notHelped.size >= top.size -> ctx.getString(R.string.diag_lead_all_failed)
                    notHelped.isNotEmpty() -> ctx.getString(R.string.diag_lead_next)
                    top.size == 1 -> ctx.getString(R.string.diag_lead_one)
                    else -> ctx.resources.getQuantityString(R.plurals.diag_lead_many, top.size, top.size)
                }
                content.addView(text(lead, 15f, 400, clr(R.color.on2)).apply { setLineHeight(dp(21)); pad(ctx, 4, 0, 4, 0) },
                    lp(MATCH_PARENT, WRAP_CONTENT))
                top.forEachIndexed { i, c -> content.addView(causeCard(c, i), lp(MATCH_PARENT, WRAP_CONTENT)) }
            }
            // Searches the full result rather than top, so the update note can appear even when
            // that cause did not make the shortlist.
            if (findCause("old_version") != null) content.addView(oldVersionNote(), lp(MATCH_PARENT, WRAP_CONTENT))
            // The send button becomes primary when nothing was found or after at least one fix
            // failed. Otherwise it stays outlined so the fixes come first.
            addSend(primary = top.isEmpty() || notHelped.isNotEmpty())
        }
    }

    private fun chip(label: String, bg: Int, fg: Int): TextView =
        ctx.text(label, 12f, 600, fg).apply {
            background = ctx.shape(bg, 12)
            pad(ctx, 10, 4, 10, 5)
        }

    private fun causeCard(c: LogDiag.Cause, index: Int): View {
        return with(ctx) {
            val failed = c.id in notHelped
            val expanded = c.id == open
            val card = card().apply { pad(ctx, 18, 16, 18, 16) }
            // A ruled-out card is dimmed, but its "show solution" link still works, so it can be
            // reopened.
            if (failed) card.alpha = 0.55f

            card.addView(hbox(8).apply {
                // The chip depends only on position, so the first card keeps "likely" even after
                // it is ruled out.
                if (index == 0) addView(chip(ctx.getString(R.string.diag_chip_likely), clr(R.color.warnc), clr(R.color.warn)))
                else addView(chip(ctx.getString(R.string.diag_chip_maybe), clr(R.color.surf2), clr(R.color.on2)))
                if (failed) addView(chip(ctx.getString(R.string.diag_chip_not_helped), clr(R.color.surf2), clr(R.color.on2)))
            }, lp(MATCH_PARENT, WRAP_CONTENT))

            card.addView(text(c.title, 19f, 600).apply {
                setLineHeight(dp(25))
                layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 10, 0, 0)
            })

            if (expanded) {
                addDetails(card, c)
                card.addView(feedbackRow(c), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 18, 0, 0))
            } else {
                card.addView(linkButton(ctx.getString(R.string.diag_show_solution), 44, 15f).apply {
                    // Setting open and rebuilding collapses whichever card was open before, since
                    // only one id is kept.
                    setOnClickListener { open = c.id; render() }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)).margins(ctx, -20, 4, 0, -8))
            }
            card
        }
    }

    /**
     * Cause cards use both defaults. emptyCard turns both off, showing neither the log nor the
     * advice fallback.
     */
    private fun addDetails(card: LinearLayout, c: LogDiag.Cause, withLog: Boolean = true, adviceFallback: Boolean = true) {
        with(ctx) {
            c.what?.let {
                card.addView(text(it, 16f, 400, clr(R.color.on2)).apply {
                    setLineHeight(dp(22))
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 8, 0, 0)
                })
            }
            // With adviceFallback on, the heading appears even without steps, and the advice text
            // fills the box. With it off and no steps, heading and box are both skipped.
            if (c.steps.isNotEmpty() || adviceFallback) {
                card.addView(text(ctx.getString(R.string.diag_how_to_fix), 12f, 600, clr(R.color.acc)).apply {
                    letterSpacing = 0.08f
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 18, 0, 0)
                })
                val box = vbox(14)
                if (c.steps.isEmpty()) {
                    box.addView(text(c.advice, 16f, 400).apply { setLineHeight(dp(22)) }, lp(MATCH_PARENT, WRAP_CONTENT))
                } else {
                    // Steps are numbered from 1 for display.
                    c.steps.forEachIndexed { i, step -> box.addView(stepRow(i + 1, step), lp(MATCH_PARENT, WRAP_CONTENT)) }
                }
                card.addView(box, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 12, 0, 0))
            }
            if (withLog && c.evidence.isNotEmpty()) addLogToggle(card, c)
        }
    }

    private fun stepRow(n: Int, step: LogDiag.Step): View {
        return with(ctx) {
            hbox(12).apply {
                gravity = Gravity.TOP
                addView(FrameLayout(ctx).apply {
                    background = oval(clr(R.color.pric))
                    addView(text("$n", 14f, 600, clr(R.color.onpric)),
                        FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
                }, lpDp(dp(28), 28))
                addView(vbox(10).apply {
                    addView(text(step.text, 16f, 400).apply { setLineHeight(dp(22)); pad(ctx, 0, 3, 0, 0) }, lp(MATCH_PARENT, WRAP_CONTENT))
                    // The button appears only when the step has an action and DiagActions.label
                    // yields a string resource for it. The local copy on the next line lets the
                    // click lambda use a non-null value.
                    val l = step.action?.let { DiagActions.label(it) }
                    val action = step.action
                    if (l != null && action != null) {
                        addView(outlineButton(ctx.getString(l), heightDp = 44, sp = 15f).apply {
                            setOnClickListener { DiagActions.run(host, action) }
                        }, lp(MATCH_PARENT, dp(44)))
                    }
                }, lp(0, WRAP_CONTENT, 1f))
            }
        }
    }

    private fun addLogToggle(card: LinearLayout, c: LogDiag.Cause) {
        with(ctx) {
            val shown = c.id in logOpen
            // Evidence entries are joined with a blank line between them.
            val log = text(c.evidence.joinToString("\n\n"), 12f, 400, clr(R.color.on2), true).apply {
                background = shape(clr(R.color.surf2), 12); pad(ctx, 12, 10, 12, 10)
                // Initial visibility comes from logOpen, so a rebuild keeps the user's earlier
                // choice.
                visibility = if (shown) View.VISIBLE else View.GONE
            }
            val toggle = text(ctx.getString(if (shown) R.string.diag_hide_log else R.string.diag_show_log),
                14f, 600, clr(R.color.acc)).apply {
                pad(ctx, 0, 10, 12, 10); background = rippleBg(null, 8); isClickable = true
                // This toggles in place without calling render, so other cards and scroll position
                // are untouched. logOpen is still updated for the next rebuild.
                setOnClickListener {
                    // vis is true when the log was hidden and is about to be shown.
                    val vis = log.visibility != View.VISIBLE
                    log.visibility = if (vis) View.VISIBLE else View.GONE
                    if (vis) logOpen.add(c.id) else logOpen.remove(c.id)
                    text = ctx.getString(if (vis) R.string.diag_hide_log else R.string.diag_show_log)
                }
            }
            card.addView(toggle, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).margins(ctx, 0, 8, 0, 0))
            card.addView(log, lp(MATCH_PARENT, WRAP_CONTENT))
        }
    }

    private fun feedbackRow(c: LogDiag.Cause): View {
        return with(ctx) {
            hbox(10).apply {
                addView(okButton(ctx.getString(R.string.diag_helped)).apply {
                    setOnClickListener { onHelped(c) }
                }, lp(0, dp(52), 1f))
                addView(outlineButton(ctx.getString(R.string.diag_not_helped), heightDp = 52, sp = 16f).apply {
                    setOnClickListener { onNotHelped(c) }
                }, lp(0, dp(52), 1f))
            }
        }
    }

    /**
     * Built as a clickable row with a ripple over a filled shape, so it can sit beside
     * outlineButton at the same height.
     */
    private fun okButton(label: String): LinearLayout {
        return with(ctx) {
            hbox().apply {
                gravity = Gravity.CENTER
                background = rippleBg(shape(clr(R.color.ok), 26), 26)
                isClickable = true; isFocusable = true
                pad(ctx, 12, 0, 12, 0)
                addView(text(label, 16f, 600, clr(R.color.surf)).apply { gravity = Gravity.CENTER })
            }
        }
    }

    private fun onHelped(c: LogDiag.Cause) {
        DiagFeedback.record(ctx, c.id, true)
        // scrollTo(0) brings the banner into view, since the user tapped from somewhere down the
        // list.
        helped = c; render(); scrollTo(0)
    }

    /**
     * Records the negative outcome, then moves open to another cause before rebuilding.
     */
    private fun onNotHelped(c: LogDiag.Cause) {
        DiagFeedback.record(ctx, c.id, false)
        notHelped += c.id
        // Open the next cause after this one that has not been ruled out, wrapping around to the start.
        val i = top.indexOfFirst { it.id == c.id }
        // Example: top is [a, b, c], c is b, notHelped is {a, b}. drop(2) gives [c], take(1) gives
        // [a], and the first not ruled out is c. If every cause is ruled out, open becomes null.
        open = (top.drop(i + 1) + top.take(i)).firstOrNull { it.id !in notHelped }?.id
        render(); scrollTo(0)
    }

    private fun helpedBanner(c: LogDiag.Cause): View {
        return with(ctx) {
            hbox(14).apply {
                background = shape(clr(R.color.okc), 20)
                pad(ctx, 18, 18, 18, 18)
                addView(icon(R.drawable.ic_check, 28, clr(R.color.ok)))
                addView(vbox(4).apply {
                    addView(text(ctx.getString(R.string.diag_done_title), 19f, 600, clr(R.color.ok)))
                    addView(text(ctx.getString(R.string.diag_done_sub, c.title), 15f, 400, clr(R.color.on2))
                        .apply { setLineHeight(dp(21)) })
                }, lp(0, WRAP_CONTENT, 1f))
            }
        }
    }

    /**
     * A "works" cause anywhere in the result picks the reassuring title. Otherwise a generic
     * nothing-found text is shown.
     */
    private fun emptyCard(): View {
        return with(ctx) {
            val w = findCause("works")
            val card = card().apply { pad(ctx, 18, 16, 18, 16) }
            card.addView(text(ctx.getString(if (w != null) R.string.diag_works_title else R.string.diag_none_title), 19f, 600)
                .apply { setLineHeight(dp(25)) })
            if (w != null) {
                // addDetails with the fallback off would show nothing for an advice-only cause, so
                // that case shows the advice text directly.
                if (w.what != null || w.steps.isNotEmpty()) {
                    addDetails(card, w, withLog = false, adviceFallback = false)
                } else {
                    card.addView(text(w.advice, 16f, 400, clr(R.color.on2)).apply {
                        setLineHeight(dp(22))
                        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 8, 0, 0)
                    })
                }
            } else {
                card.addView(text(ctx.getString(R.string.diag_none_text), 16f, 400, clr(R.color.on2)).apply {
                    setLineHeight(dp(22))
                    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).margins(ctx, 0, 8, 0, 0)
                })
            }
            card
        }
    }

    private fun oldVersionNote(): View {
        return with(ctx) {
            hbox(12).apply {
                background = shape(clr(R.color.pric), 20)
                pad(ctx, 16, 12, 12, 12)
                addView(text(ctx.getString(R.string.diag_old_version), 14f, 500, clr(R.color.onpric)).apply {
                    setLineHeight(dp(20))
                }, lp(0, WRAP_CONTENT, 1f))
                addView(primaryButton(ctx.getString(R.string.diag_old_update), heightDp = 40, sp = 14f).apply {
                    // Sends the fixed action id "update" through the same DiagActions path used by
                    // step buttons.
                    setOnClickListener { DiagActions.run(host, "update") }
                }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(40)))
            }
        }
    }

    /**
     * Appends the share button and the privacy note below it. Both callers add it last, so it
     * always ends the column.
     */
    private fun addSend(primary: Boolean) {
        with(ctx) {
            val label = ctx.getString(R.string.diag_send)
            val share = if (primary) primaryButton(label) else outlineButton(label)
            share.setOnClickListener { LogShare.shareReport(ctx) }
            content.addView(share, LinearLayout.LayoutParams(MATCH_PARENT, dp(64)).margins(ctx, 0, 12, 0, 0))
            content.addView(text(ctx.getString(R.string.diag_privacy), 12f, 400, clr(R.color.on2))
                .apply { gravity = Gravity.CENTER }, lp(MATCH_PARENT, WRAP_CONTENT))
        }
    }
}
