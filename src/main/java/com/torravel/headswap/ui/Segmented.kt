/*
 * Builds a row of equal-width, single-line text segments inside an outlined container and reports
 * taps by index through onPick. Construction only creates the segments, and their selected look
 * comes from setSelected. The owner therefore calls setSelected after creation and again after
 * each pick, because a tap does not change the highlight by itself. setEnabled dims the whole row
 * and stops clicks.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.torravel.headswap.R

/**
 * Сегментированное поле «выбери один вариант».
 * Каждый сегмент — равная доля ширины (layout_weight); выбранный залит
 * и отмечен галочкой, в неактивном — только текст без заливки.
 */
class Segmented(
    val ctx: Context,
    private val labels: List<String>,
    sp: Float,
    val onPick: (Int) -> Unit,
) {
    val view: LinearLayout
    private val buttons = ArrayList<TextView>()

    init {
        view = hbox(ctx).apply {
            background = shape(ctx, Color.TRANSPARENT, 24, clr(ctx, R.color.line), 1.5f)
            // Clips the children to the container's outline, so a filled end segment follows the
            // container's shape.
            clipToOutline = true
        }
        labels.forEachIndexed { i, label ->
            val btn = text(ctx, label, sp, 600).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                pad(ctx, 6, 0, 6, 0)
                isClickable = true
                // Reports the segment index, not its label, and leaves the highlighting to the
                // caller.
                setOnClickListener { onPick(i) }
            }
            buttons += btn
            // Zero width with weight 1 gives every segment an equal share of the row.
            view.addView(btn, lp(0, dp(ctx, 48), 1f))
        }
    }

    fun setSelected(sel: Int) {
        buttons.forEachIndexed { i, btn ->
            val on = i == sel
            btn.background = rippleBg(
                ctx,
                if (on) shape(ctx, clr(ctx, R.color.pric), 0) else null,
                Color.TRANSPARENT
            )
            btn.setTextColor(clr(ctx, if (on) R.color.onpric else R.color.on))
            // Example: with labels A, B, C and sel=1, B becomes "✓ B" on the fill and the others
            // stay plain; an index outside 0..2 leaves no segment selected.
            btn.text = if (on) "✓ ${labels[i]}" else labels[i]
        }
    }

    fun setEnabled(on: Boolean) {
        view.alpha = if (on) 1f else 0.45f
        // Clearing both flags makes the segments ignore taps, while the 0.45 alpha shows the
        // disabled state.
        buttons.forEach { it.isEnabled = on; it.isClickable = on }
    }
}
