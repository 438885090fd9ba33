/*
 * Builds a settings row in code: a title, an optional subtitle and a switch, exposed through
 * `view`. A tap anywhere on the row toggles the switch and passes the new state to onChange.
 * setChecked sets the switch from code without going through that click path, and setEnabled greys
 * the row out and blocks taps.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.torravel.headswap.R

/** Row with title + switch and ripple/rounded feedback. Inline wrapper built in code. */
class ToggleRow(
    ctx: Context,
    title: String,
    sub: String?,
    checked: Boolean,
    minHeightDp: Int = 72,
    standalone: Boolean = true,    // inline (inside a card) → no own rounding
    titleSp: Float = 17f,
    subSp: Float = 14f,
    val onChange: (Boolean) -> Unit
) {
    val sw: Switch = styledSwitch(ctx).apply { isChecked = checked }
    val subView: TextView? = sub?.let { text(ctx, it, subSp, 400, clr(ctx, R.color.on2)) }
    val titleView: TextView = text(ctx, title, titleSp, 500)

    val view: LinearLayout = hbox(ctx, 12).apply {
        minimumHeight = dp(ctx, minHeightDp)
        pad(ctx, 16, 12, 16, 12)
        // The text column gets width 0 with weight 1, so it takes all leftover width and the
        // switch keeps its natural size.
        addView(vbox(ctx, 2).apply {
            addView(titleView)
            subView?.let { addView(it) }
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        addView(sw, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Only standalone rows draw their own rounded surface (radius 20); inline rows get a bare
        // ripple with radius 0, so the enclosing card's shape shows through.
        background = rippleBg(
            ctx,
            if (standalone) shape(ctx, clr(ctx, R.color.surf), 20) else null,
            if (standalone) 20 else 0
        )
        isClickable = true
        // The switch is toggled before isChecked is read, so onChange always receives the new
        // state.
        setOnClickListener { sw.toggle(); onChange(sw.isChecked) }
    }

    fun setChecked(c: Boolean) {
        if (sw.isChecked != c) sw.isChecked = c
    }

    fun setEnabled(e: Boolean) {
        // Clearing isClickable as well as isEnabled keeps the row's click listener from toggling a
        // disabled row.
        view.isEnabled = e; view.isClickable = e; sw.isEnabled = e
        view.alpha = if (e) 1f else 0.45f
    }
}
