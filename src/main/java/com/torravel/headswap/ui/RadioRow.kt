/*
 * Builds a selectable row with a radio, a title and an optional subtitle, and restyles it on
 * demand. The row view is built once in the constructor. Tapping only calls onPick, so the caller
 * must call setSelected to show a choice. That call updates the radio, the background, the title
 * colour and weight, and the subtitle colour.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton

import com.torravel.headswap.AppTheme
import com.torravel.headswap.R

class RadioRow(val ctx: Context, title: String, sub: String,
               val onPick: () -> Unit) {
    private val radio = RadioButton(ctx).apply {
        buttonTintList = ctx.getColorStateList(AppTheme.res(R.color.radio_tint))
        // Not clickable, so a tap cannot check the radio directly; the row's listener handles
        // taps.
        isClickable = false; isFocusable = false
    }
    private val titleView = ctx.text(title, 17f, 500).apply {
        textAlignment = View.TEXT_ALIGNMENT_VIEW_START
    }
    private val subView = ctx.text(sub, 14f, 400, ctx.clr(R.color.on2)).apply {
        visibility = if (sub.isBlank()) View.GONE else View.VISIBLE
    }
    val view: LinearLayout = ctx.hbox(10).apply {
        // The row is taller when a subtitle is shown: 72dp rather than 56dp.
        minimumHeight = ctx.dp(if (sub.isBlank()) 56 else 72)
        pad(ctx, 12, 12, 16, 12)
        addView(radio, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(ctx.vbox(2).apply {
            addView(titleView)
            addView(subView)
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        isClickable = true; setOnClickListener { onPick() }
    }

    fun setSelected(sel: Boolean) {
        radio.isChecked = sel
        view.background = ctx.rippleBg(
            ctx.shape(ctx.clr(if (sel) R.color.pric else R.color.surf), 20), 20)
        titleView.setTextColor(ctx.clr(if (sel) R.color.onpric else R.color.on))
        titleView.typeface = ctx.sans(if (sel) 600 else 500)
        subView.setTextColor(ctx.clr(if (sel) R.color.onpric else R.color.on2))
    }
}
