/*
 * Builds two views for mode-choice screens: a clickable card and a static warning box. The card
 * holds an icon tile, a title, a body, optional chips and a radio. Every colour on the card
 * depends on selected and is fixed when the card is built, so a different selection needs a new
 * card. A tap anywhere on the card calls onPick, and the radio only mirrors selected.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton

import com.torravel.headswap.AppTheme
import com.torravel.headswap.R

fun Context.modeCard(iconRes: Int, title: String, body: String,
                     chips: List<String>, selected: Boolean, onPick: () -> Unit): View {
    val ctx = this
    val card = hbox(14).apply {
        gravity = Gravity.TOP
        pad(ctx, 16, 16, 16, 16)
        // Fill and outline colours switch on selected, and the shape is wrapped by rippleBg with
        // the same 24 radius.
        background = rippleBg(
            shape(clr(if (selected) R.color.pric else R.color.surf), 24,
                clr(if (selected) R.color.pri else R.color.surf2), 2),
            24
        )
        // The whole card takes the tap, so the handler runs no matter which child is touched.
        isClickable = true; setOnClickListener { onPick() }
        addView(FrameLayout(ctx).apply {
            background = shape(clr(if (selected) R.color.pri else R.color.surf2), 14)
            addView(icon(iconRes, 24, clr(if (selected) R.color.onpri else R.color.on2)),
                FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
        }, lp(dp(44), dp(44)))
    }
    val col = vbox(6).apply {
        addView(text(title, 18f, 600, clr(if (selected) R.color.onpric else R.color.on)))
        addView(text(body, 14f, 400,
            clr(if (selected) R.color.onpric else R.color.on2)).apply { setLineHeight(dp(20)) })
        // The chip row is added only when chips exist, so an empty list leaves no blank row or top
        // margin.
        if (chips.isNotEmpty()) addView(hbox(8).apply {
            chips.forEach { c ->
                addView(text(c, 12f, 600, clr(if (selected) R.color.onpri else R.color.on2)).apply {
                    background = shape(clr(if (selected) R.color.pri else R.color.surf2), 10)
                    pad(ctx, 10, 4, 10, 4)
                })
            }
        }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).margins(ctx, 0, 2, 0, 0))
    }
    // Width 0 with weight 1 lets the text column fill the space between the icon tile and the
    // radio.
    card.addView(col, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    card.addView(RadioButton(ctx).apply {
        buttonTintList = ctx.getColorStateList(AppTheme.res(R.color.radio_tint))
        // Not clickable or focusable, so the radio cannot toggle itself; its state only reflects
        // selected.
        isChecked = selected; isClickable = false; isFocusable = false
    }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    return card
}

/**
 * Lays out the alert icon beside the title, body and risk lines, all in the warning-container
 * colours.
 */
fun Context.modeWarning(title: String, body: String, risk: String): View =
    hbox(12).apply {
        gravity = Gravity.TOP
        background = shape(clr(R.color.warnc), 20)
        pad(this@modeWarning, 16, 14, 16, 14)
        addView(icon(R.drawable.ic_alert, 24, clr(R.color.onwarnc)))
        addView(vbox(4).apply {
            addView(text(title, 16f, 700, clr(R.color.onwarnc)))
            addView(text(body, 14f, 400, clr(R.color.onwarnc)).apply { setLineHeight(dp(20)) })
            addView(text(risk, 14f, 600, clr(R.color.onwarnc)).apply { setLineHeight(dp(20)) })
        }, lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
