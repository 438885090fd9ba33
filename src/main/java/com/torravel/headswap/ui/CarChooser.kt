package com.torravel.headswap.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListPopupWindow
import android.widget.TextView
import com.torravel.headswap.R
import com.torravel.headswap.aa.CarPreset

/**
 * Single-select car chooser plus a preview of the parameters it will apply.
 * [view] is the widget; [choice] reads the current pick, null = "Other car" or
 * nothing chosen yet ([hasChoice] tells the two apart).
 *
 * The field is a plain view that opens the list in a [ListPopupWindow]
 * (rounded card, primary highlight on the current pick).
 */
class CarChooser(val ctx: Context, private val withOther: Boolean, private val onPick: (CarPreset?) -> Unit) {

    // With hasChoice set, a null choice means "Other car"; without it, nothing
    // has been chosen yet.
    var hasChoice = false
        private set
    var choice: CarPreset? = null
        private set

    private val fieldValue = text(ctx, "", 17f, 500).apply {
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    private val values = mutableListOf<TextView>()
    private val chevron = icon(ctx, R.drawable.ic_chevron, 20, clr(ctx, R.color.on2)).apply {
        rotation = chevronRotation(ctx, false)
    }
    /**
     * Options in preset declaration order, plus a trailing null row for "Other car" when withOther
     * is set; list positions double as adapter positions and item ids.
     */
    private val opts: List<CarPreset?> = CarPreset.values().toList() + if (withOther) listOf(null) else emptyList()
    private val field: LinearLayout = hbox(ctx, 12).apply {
        pad(ctx, 16, 0, 16, 0)
        isClickable = true; isFocusable = true
        setOnClickListener { openList() }
        addView(vbox(ctx, 2).apply {
            addView(text(ctx, ctx.getString(R.string.car_field), 13f, 500, clr(ctx, R.color.on2)))
            addView(fieldValue, lp(MATCH_PARENT, WRAP_CONTENT))
        }, lp(0, WRAP_CONTENT, 1f))
        addView(chevron)
    }

    /** The widget to drop into a layout. */
    val view: LinearLayout

    init {
        // Draws the closed outline and chevron before the field is first shown.
        setOpen(false)

        // Preview of the parameters the chosen car applies, one row per label.
        val preview = card(ctx).apply {
            pad(ctx, 0, 6, 0, 6)
            addView(text(ctx, ctx.getString(R.string.car_will_apply), 14f, 600, clr(ctx, R.color.acc))
                .apply { pad(ctx, 16, 10, 16, 4) })
            LABELS.forEach { l ->
                val v = text(ctx, "", 16f, 500).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }.also { values.add(it) }
                addView(vbox(ctx, 1).apply {
                    gravity = Gravity.CENTER_VERTICAL; pad(ctx, 16, 6, 16, 6)
                    addView(text(ctx, ctx.getString(l), 13f, 400, clr(ctx, R.color.on2)))
                    addView(v, lp(MATCH_PARENT, WRAP_CONTENT))
                }, lpDp(ctx, MATCH_PARENT, 52))
            }
        }
        view = vbox(ctx, 12).apply {
            addView(field, lpDp(ctx, MATCH_PARENT, 64))
            addView(preview, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        // Starts in the "nothing chosen" state, with the hint in the field and a dash in every
        // preview row.
        show(null, has = false)
    }

    // The outline turns to the accent colour and the chevron flips while the list is open.
    private fun setOpen(open: Boolean) {
        field.background = rippleBg(ctx, shape(ctx, clr(ctx, R.color.surf), 16, clr(ctx, if (open) R.color.acc else R.color.line), 1.5f), 16)
        chevron.rotation = chevronRotation(ctx, open)
    }

    private fun openList() {
        val popup = ListPopupWindow(ctx).apply {
            anchorView = field
            width = field.width
            // For example, 5 rows give 5 * 48 + 12 = 252 dp, and the cap is 300 dp. The extra 12
            // dp matches the 6 dp list padding at each end.
            height = minOf(opts.size * dp(ctx, ITEM_DP) + dp(ctx, 12), dp(ctx, 300))
            verticalOffset = dp(ctx, 4)
            isModal = true
            // Rounded background instead of ListPopupWindow's default one.
            setBackgroundDrawable(shape(ctx, clr(ctx, R.color.surf), 16))
            setAdapter(Adapter())
            // Dismiss first, then update the field and preview, so onPick already sees the new
            // choice.
            setOnItemClickListener { _, _, i, _ ->
                dismiss()
                this@CarChooser.show(opts[i])
                onPick(opts[i])
            }
            // Runs on every dismissal, whether by a pick or an outside tap, so the outline always
            // returns to its closed look.
            setOnDismissListener { setOpen(false) }
        }
        setOpen(true)
        popup.show()
        // The popup creates its list only in show(), so the list can be styled only after that
        // call.
        popup.listView?.apply {
            // No divider, and padding at both ends so the rounding never clips
            // the first or last row.
            divider = null
            setPadding(0, dp(ctx, 6), 0, dp(ctx, 6))
            clipToPadding = false
            // indexOf gives -1 when the choice is not among the options, and this falls back to
            // the first row. A null choice matches the "Other car" row.
            if (hasChoice) setSelection(opts.indexOf(choice).coerceAtLeast(0))
        }
    }

    /**
     * With has false, p is ignored and choice is cleared, so this also resets the chooser.
     */
    fun show(p: CarPreset?, has: Boolean = true) {
        hasChoice = has
        choice = if (has) p else null
        fieldValue.text = when {
            !has -> ctx.getString(R.string.car_pick_hint)
            p == null -> ctx.getString(R.string.car_other_title)
            else -> ctx.getString(p.titleRes)
        }
        fieldValue.setTextColor(if (has) clr(ctx, R.color.on) else clr(ctx, R.color.on2))
        val names = when {
            !has -> List(LABELS.size) { "—" }
            p == null -> List(LABELS.size) { ctx.getString(R.string.car_value_keep) }
            else -> ctx.settingNames(p.settings)
        }
        // Rows are matched by position, and zip stops at the shorter list. settingNames must give
        // one value per label, in LABELS order.
        values.zip(names).forEach { (v, name) -> v.text = name }
    }

    // Rows are plain TextViews; the current pick is highlighted.
    private inner class Adapter : BaseAdapter() {
        override fun getCount() = opts.size
        override fun getItem(i: Int) = opts[i]
        override fun getItemId(i: Int) = i.toLong()
        override fun getView(i: Int, convertView: View?, parent: ViewGroup): View {
            // Reused rows get their text, colour and background set again, so an old highlight
            // never stays on a reused row.
            val tv = (convertView as? TextView) ?: text(ctx, "", 16f, 400).apply {
                gravity = Gravity.CENTER_VERTICAL; pad(ctx, 16, 0, 16, 0); maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                layoutParams = AbsListView.LayoutParams(-1, dp(ctx, ITEM_DP))
            }
            val p = opts[i]
            // Checking hasChoice keeps the "Other car" row unhighlighted before any pick, even
            // though choice is also null then.
            val on = hasChoice && p == choice
            tv.text = ctx.getString(p?.titleRes ?: R.string.car_other_title)
            tv.setTextColor(clr(ctx, if (on) R.color.onpric else R.color.on))
            tv.background = rippleBg(ctx, if (on) shape(ctx, clr(ctx, R.color.pric), 0) else null, 0)
            return tv
        }
    }

    private companion object {
        const val ITEM_DP = 48
        val LABELS = listOf(R.string.car_label_mode, R.string.set_resolution,
            R.string.set_aa_density, R.string.set_fps, R.string.set_music_rate)
    }
}
