package com.torravel.headswap.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import com.torravel.headswap.AppTheme
import com.torravel.headswap.R

/** Converts dp to whole pixels, rounded. */
fun Context.dp(v: Number): Int = (v.toFloat() * resources.displayMetrics.density + 0.5f).toInt()

/** A color resolved through the current theme. */
fun Context.clr(id: Int): Int = getColor(AppTheme.res(id))

/** The app font at the given weight. */
fun Context.sans(weight: Int = 400): Typeface = Typeface.create(resources.getFont(R.font.golos), weight, false)

/** The monospace font. */
fun Context.mono(): Typeface = resources.getFont(R.font.jetbrains_mono)

/** A rounded rectangle, optionally stroked. */
fun Context.shape(fill: Int, radiusDp: Number, stroke: Int = 0, strokeDp: Number = 0) = GradientDrawable().apply {
    setColor(fill)
    cornerRadius = dp(radiusDp).toFloat()
    if (stroke != 0) setStroke(dp(strokeDp), stroke)
}

/** A filled oval. */
fun Context.oval(fill: Int) = GradientDrawable().apply {
    shape = GradientDrawable.OVAL
    setColor(fill)
}

/** Rounded-with-ripple background for pill action buttons. */
fun Context.rippleBg(content: Drawable?, radiusDp: Number): RippleDrawable {
    // The mask's black fill only sets the ripple's bounds. Its corner radius must match the
    // content shape's, or the ripple spills past the rounded corners.
    val mask = GradientDrawable().apply { setColor(Color.BLACK); cornerRadius = dp(radiusDp).toFloat() }
    return RippleDrawable(ColorStateList.valueOf(clr(R.color.ripple)), content, mask)
}

/** A text view in the app font. */
fun Context.text(
    s: CharSequence, sp: Float, weight: Int = 400, color: Int = clr(R.color.on), monospace: Boolean = false
) = TextView(this).apply {
    // Size is in sp, so it follows the user's font scale.
    text = s; setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setTextColor(color)
    typeface = if (monospace) mono() else sans(weight)
    // Drops the extra top and bottom font padding so text lines up tightly with icons and box
    // edges.
    includeFontPadding = false
}

/** An icon view tinted with [tint]. */
fun Context.icon(res: Int, sizeDp: Number, tint: Int) = ImageView(this).apply {
    setImageResource(res)
    imageTintList = ColorStateList.valueOf(tint)
    layoutParams = LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))
}

/** A vertical linear layout, optionally with a fixed gap between children. */
fun Context.vbox(gapDp: Number = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    if (gapDp.toInt() > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // The gap is a transparent divider shown only between children, so there is none before
        // the first or after the last. Only its height counts in a vertical layout. A gap below 1,
        // such as 0.5, truncates to 0 and adds no divider.
        dividerDrawable = GradientDrawable().apply { setSize(1, dp(gapDp)); setColor(Color.TRANSPARENT) }
    }
}

/** A horizontal, vertically-centered linear layout, optionally with a fixed horizontal gap. */
fun Context.hbox(gapDp: Number = 0) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    if (gapDp.toInt() > 0) {
        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        // Only the divider's width counts here, so the 1px height has no effect.
        dividerDrawable = GradientDrawable().apply { setSize(dp(gapDp), 1); setColor(Color.TRANSPARENT) }
    }
}

fun lp(w: Int, h: Int, weight: Float = 0f) = LinearLayout.LayoutParams(w, h, weight)
fun Context.lpDp(w: Int, hDp: Number, weight: Float = 0f) = LinearLayout.LayoutParams(w, dp(hDp), weight)

/** RTL-aware padding: (start, top, end, bottom) — start/end mirror in RTL layouts. */
fun View.pad(ctx: Context, l: Number = 0, t: Number = 0, r: Number = 0, b: Number = 0) =
    setPaddingRelative(ctx.dp(l), ctx.dp(t), ctx.dp(r), ctx.dp(b))

/** margins(start, top, end, bottom). */
fun LinearLayout.LayoutParams.margins(ctx: Context, l: Number = 0, t: Number = 0, r: Number = 0, b: Number = 0) = apply {
    // Start and end margins swap sides in RTL layouts.
    marginStart = ctx.dp(l); topMargin = ctx.dp(t); marginEnd = ctx.dp(r); bottomMargin = ctx.dp(b)
}

fun Context.isRtl() = resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

/**
 * RTL-aware disclosure chevron rotation; the angle is mirrored in RTL layouts.
 */
fun Context.chevronRotation(open: Boolean): Float {
    val deg = if (open) -90f else 90f
    // Closed points at 90° and open at -90°. Under RTL both signs flip, so closed becomes -90°.
    return deg * if (isRtl()) -1f else 1f
}

/** A 1dp hairline divider. */
fun Context.divider() = View(this).apply {
    setBackgroundColor(clr(R.color.surf2))
    layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(1))
}

/** An accent section header above a card. */
fun Context.sectionTitle(s: String) = text(s, 14f, 600, clr(R.color.acc)).apply {
    layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).margins(this@sectionTitle, 8, 12, 8, 4)
}

/** A rounded container that children are stacked into vertically. */
fun Context.card(radiusDp: Number = 20, fill: Int = clr(R.color.surf)) = vbox().apply {
    background = shape(fill, radiusDp)
    // Clips children to the rounded background so they cannot paint over the corners.
    clipToOutline = true
}

/** A switch with the app's thumb and track drawables; not clickable or focusable itself. */
fun Context.styledSwitch() = Switch(this).apply {
    thumbDrawable = getDrawable(AppTheme.res(R.drawable.switch_thumb))
    trackDrawable = getDrawable(AppTheme.res(R.drawable.switch_track))
    showText = false
    switchMinWidth = dp(52)
    // With the switch not clickable or focusable, taps and focus go to the containing view, which
    // must set the checked state itself.
    isClickable = false
    isFocusable = false
}

/** Full-width filled primary action button. */
fun Context.primaryButton(label: String, iconRes: Int = 0, heightDp: Int = 64, sp: Float = 18f) =
    pill(label, iconRes, heightDp, sp, clr(R.color.pri), clr(R.color.onpri), 0)

/** Transparent-fill button with an outline — secondary but still an action. */
fun Context.outlineButton(label: String, iconRes: Int = 0, heightDp: Int = 64, sp: Float = 18f) =
    pill(label, iconRes, heightDp, sp, Color.TRANSPARENT, clr(R.color.on), clr(R.color.line))

/** Secondary tonal button. */
fun Context.tonalButton(label: String, heightDp: Int = 52, sp: Float = 15f) =
    pill(label, 0, heightDp, sp, clr(R.color.surf2), clr(R.color.on), 0)

/** Container-tone button that stands out from the surface. */
fun Context.containerButton(label: String, heightDp: Int = 56, sp: Float = 17f) =
    pill(label, 0, heightDp, sp, clr(R.color.pric), clr(R.color.onpric), 0)

/** Text-only accent link. */
fun Context.linkButton(label: String, heightDp: Int = 48, sp: Float = 16f) =
    pill(label, 0, heightDp, sp, Color.TRANSPARENT, clr(R.color.acc), 0)

/** The shared pill button geometry — optional icon before a centered label, with ripple. */
private fun Context.pill(
    label: String, iconRes: Int, heightDp: Int, sp: Float,
    fill: Int, fg: Int, stroke: Int,
): LinearLayout {
    val h = heightDp
    return hbox(10).apply {
        gravity = Gravity.CENTER
        // A radius of half the height gives fully round ends: 64dp tall means a 32dp radius. A
        // transparent fill with no stroke passes null content, so only the ripple draws.
        background = rippleBg(
            if (fill == Color.TRANSPARENT && stroke == 0) null
            else shape(fill, h / 2, stroke, 1.5f),
            h / 2,
        )
        isClickable = true
        isFocusable = true
        pad(this@pill, 20, 0, 20, 0)
        if (iconRes != 0) addView(icon(iconRes, 22, fg))
        addView(text(label, sp, 600, fg).apply { gravity = Gravity.CENTER })
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(h))
    }
}

/** An icon-only ripple button (48dp). */
fun Context.iconButton(res: Int, tint: Int, desc: String) = FrameLayout(this).apply {
    layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
    // A 24dp radius on a 48dp square makes the ripple a circle.
    background = rippleBg(null, 24)
    isClickable = true
    isFocusable = true
    contentDescription = desc
    addView(icon(res, 24, tint), FrameLayout.LayoutParams(dp(24), dp(24), Gravity.CENTER))
}

// The same helpers with the context as first argument, the form Mocks, CarChooser, ToggleRow and
// Segmented call them in.
@JvmName("dpOf") fun dp(ctx: Context, v: Number) = ctx.dp(v)
@JvmName("clrOf") fun clr(ctx: Context, id: Int) = ctx.clr(id)
@JvmName("textOf") fun text(
    ctx: Context, s: CharSequence, sp: Float, weight: Int = 400, color: Int = ctx.clr(R.color.on), monospace: Boolean = false,
) = ctx.text(s, sp, weight, color, monospace)
@JvmName("shapeOf") fun shape(ctx: Context, fill: Int, radiusDp: Number, strokeColor: Int = 0, strokeDp: Number = 0) =
    ctx.shape(fill, radiusDp, strokeColor, strokeDp)
@JvmName("ovalOf") fun oval(ctx: Context, fill: Int) = ctx.oval(fill)
@JvmName("vboxOf") fun vbox(ctx: Context, gapDp: Number = 0) = ctx.vbox(gapDp)
@JvmName("hboxOf") fun hbox(ctx: Context, gapDp: Number = 0) = ctx.hbox(gapDp)
@JvmName("iconOf") fun icon(ctx: Context, res: Int, sizeDp: Number, tint: Int) = ctx.icon(res, sizeDp, tint)
@JvmName("lpDpOf") fun lpDp(ctx: Context, w: Int, hDp: Number, weight: Float = 0f) = ctx.lpDp(w, hDp, weight)
@JvmName("cardOf") fun card(ctx: Context, radiusDp: Number = 20, fill: Int = ctx.clr(R.color.surf)) = ctx.card(radiusDp, fill)
@JvmName("rippleBgOf") fun rippleBg(ctx: Context, content: Drawable?, radiusDp: Number) = ctx.rippleBg(content, radiusDp)
@JvmName("dividerOf") fun divider(ctx: Context) = ctx.divider()
@JvmName("styledSwitchOf") fun styledSwitch(ctx: Context) = ctx.styledSwitch()
@JvmName("chevronRotationOf") fun chevronRotation(ctx: Context, open: Boolean) = ctx.chevronRotation(open)
