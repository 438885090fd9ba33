/*
 * Arranges children in wrapping rows; onMeasure sums the row heights and onLayout repeats the same
 * break rule to place them, so the two loops must change together.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.view.ViewGroup
import kotlin.math.max

/** Ряд дочерних view с переносом на новую строку, когда очередной не влезает по ширине. */
class FlowLayout(ctx: Context, private val hGap: Int, private val vGap: Int) : ViewGroup(ctx) {
    override fun onMeasure(wSpec: Int, hSpec: Int) {
        val maxW = MeasureSpec.getSize(wSpec)
        var h = 0; var lineW = 0; var lineH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            measureChild(c, MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST), 0)
            // lineW already includes the previous hGap, so with maxW 100 and hGap 8, widths 50
            // then 45 give 58+45>100 and 45 wraps; a child wider than maxW still starts its own
            // row.
            if (lineW > 0 && lineW + c.measuredWidth > maxW) { h += lineH + vGap; lineW = 0; lineH = 0 }
            lineW += c.measuredWidth + hGap
            lineH = max(lineH, c.measuredHeight)
        }
        // Adds the last row without a trailing vGap; no children gives height 0.
        h += lineH
        setMeasuredDimension(maxW, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxW = r - l
        var x = 0; var y = 0; var lineH = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (x > 0 && x + c.measuredWidth > maxW) { x = 0; y += lineH + vGap; lineH = 0 }
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            x += c.measuredWidth + hGap
            lineH = max(lineH, c.measuredHeight)
        }
    }
}
