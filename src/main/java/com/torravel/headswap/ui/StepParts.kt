/*
 * Builds view pieces for setup step screens as Context extensions: a framed card, a numbered list,
 * a hint box and a done chip. Colours come from color resources, and sizes pass through dp.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import com.torravel.headswap.R

fun Context.stepMockCard(mock: View, compact: Boolean) = FrameLayout(this).apply {
    background = shape(clr(R.color.surf2), 28)
    // A compact card drops the 190 dp minimum and sizes to its content.
    minimumHeight = dp(if (compact) 0 else 190)
    pad(this@stepMockCard, 20, 20, 20, 20)
    addView(mock, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER_VERTICAL))
}

fun Context.numberedList(items: List<String>): View = vbox(12).apply {
    items.forEachIndexed { i, item ->
        addView(hbox(12).apply {
            // Top gravity keeps the badge level with the first line when the item text wraps.
            gravity = Gravity.TOP
            addView(FrameLayout(this@numberedList).apply {
                background = oval(clr(R.color.pri))
                // Badges count from 1, so index 0 shows 1.
                addView(text("${i + 1}", 14f, 700, clr(R.color.onpri)),
                    FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            }, lp(dp(26), dp(26)))
            // Zero width with weight 1 lets the text take the row width left beside the fixed 26
            // dp badge, so it wraps instead of pushing the badge out.
            addView(text(item, 17f, 400).apply { setLineHeight(dp(24)) }, lp(0, WRAP_CONTENT, 1f))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
    }
}

fun Context.stepHint(body: String) = text(body, 14f, 400, clr(R.color.onpric)).apply {
    setLineHeight(dp(20))
    background = shape(clr(R.color.pric), 16)
    pad(this@stepHint, 14, 12, 14, 12)
}

fun Context.doneChip(label: String) = hbox(6).apply {
    background = shape(clr(R.color.okc), 10)
    pad(this@doneChip, 10, 4, 12, 4)
    addView(icon(R.drawable.ic_check, 14, clr(R.color.ok)))
    addView(text(label, 13f, 600, clr(R.color.ok)))
}
