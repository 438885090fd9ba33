/*
 * Builds the illustration view for each setup step in code, with no layout inflation. build maps a
 * StepId to a small view tree, usually a vertical container holding one private mock such as a
 * settings page, dialog or notification shade. Two steps get a container with no children, and the
 * About phone and developer options mocks are also public. The mocks share three fixed system
 * colours and white, theme colours read through clr, and helpers at the end: bar for
 * percentage-width skeleton bars, blurred for fading and blurring filler, badge and sysSwitch.
 * Every call builds new views from the given Context, and the object holds no state besides
 * constant colours.
 */
package com.torravel.headswap.ui

import android.content.Context
import android.graphics.Color
import android.graphics.RenderEffect
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.torravel.headswap.R

/**
 * Programmatic mock screenshots for the setup steps.
 * Skeleton bars stand in for content that does not matter; system rows
 * keep fixed system colours.
 */
object Mocks {

    /**
     * Shared on-state blue: the background activity title, subtitle and check, the Bluetooth
     * "connected" line, and every sysSwitch track.
     */
    private val SYS_BLUE = 0xFF3B7BEA.toInt()    // system on-state blue
    private val SYS_BUTTON = 0xFF2F6FD8.toInt()  // Android system "While using the app" button
    private val AA_CHECK = 0xFF1A73E8.toInt()     // Android Auto checkbox fill
    /**
     * Used for the footer tick, the mic button's text and icon, and the sysSwitch knob.
     */
    private val WHITE = 0xFFFFFFFF.toInt()

    /**
     * Returns a fresh view for the given step. The when has no else branch, so it must cover every
     * StepId, and a new step needs a branch here. Most branches wrap one mock in vbox(ctx, 10) or
     * vbox(ctx, 8), with full width and wrap-content height, so the mock's own content decides the
     * height.
     */
    fun build(ctx: Context, id: StepId): View {
        return when (id) {
            // Version row that has to be tapped repeatedly.
            StepId.AA_DEV -> vbox(ctx, 10).apply {
                addView(aaWindow(ctx, ctx.getString(R.string.mock_aa_title), ctx.getString(R.string.mock_aa_version),
                    chrome = true, tap = true, check = false, compact = false),
                    lp(MATCH_PARENT, WRAP_CONTENT))
            }
            // Developer settings page, compact, with checkboxes.
            StepId.AA_UNKNOWN -> vbox(ctx, 10).apply {
                addView(aaWindow(ctx, ctx.getString(R.string.mock_aadev_title), ctx.getString(R.string.mock_aadev_unknown),
                    chrome = false, tap = false, check = true, compact = true),
                    lp(MATCH_PARENT, WRAP_CONTENT))
            }
            // Overflow menu with the start item highlighted.
            StepId.AUTOSTART -> vbox(ctx, 10).apply {
                // This is the only branch with a fixed height. menuWindow fills its parent and
                // lays the menu over the page, so 232 sets the whole mock's height. The menu needs
                // its 44 top margin plus 156 of rows and padding, which is 200, so it fits.
                addView(menuWindow(ctx), lp(MATCH_PARENT, dp(ctx, 232)))
            }
            // Notification shade with the app's notification.
            StepId.NOTIF -> vbox(ctx, 10).apply {
                addView(shade(ctx), lp(MATCH_PARENT, WRAP_CONTENT))
            }
            // Background activity setting, plus autostart on Xiaomi.
            StepId.BACKGROUND -> vbox(ctx, 10).apply {
                addView(activityControl(ctx), lp(MATCH_PARENT, WRAP_CONTENT))
                // The Xiaomi autostart list is appended only when Readiness.isXiaomi() is true. On
                // other devices this step shows the background activity setting alone.
                if (Readiness.isXiaomi()) addView(autostartList(ctx), lp(MATCH_PARENT, WRAP_CONTENT))
            }
            // System mic permission dialog.
            StepId.MIC -> vbox(ctx, 10).apply {
                addView(micDialog(ctx), lp(MATCH_PARENT, WRAP_CONTENT))
            }
            // Stacked Bluetooth settings rows.
            StepId.BLUETOOTH -> vbox(ctx, 8).apply {
                // bluetoothRows returns separate row views rather than one container, so each row
                // is added here with the same full-width, wrap-height params.
                bluetoothRows(ctx).forEach { addView(it, lp(MATCH_PARENT, WRAP_CONTENT)) }
            }
            // Stacked Location settings rows.
            StepId.LOCATION -> vbox(ctx, 8).apply {
                locationRows(ctx).forEach { addView(it, lp(MATCH_PARENT, WRAP_CONTENT)) }
            }
            // This step has no mock: an empty vbox with no children is returned.
            StepId.CAR -> vbox(ctx)
            // System USB dialog.
            StepId.FIRST -> vbox(ctx, 10).apply {
                addView(usbDialog(ctx), lp(MATCH_PARENT, WRAP_CONTENT))
            }
            // Same empty container as CAR.
            StepId.MODE -> vbox(ctx)
            // These two return their mock directly, without an extra wrapper. aboutPhone and
            // developerOptions already build their own vbox(ctx, 8).
            StepId.DEVMODE -> aboutPhone(ctx)
            StepId.ACTIVATE -> developerOptions(ctx)
        }
    }

    /**
     * Android Auto settings page: optional toolbar chrome, blurred skeleton rows
     * (with optional checkboxes), a highlighted footer row and a scroll arrow
     * at the side.
     */
    private fun aaWindow(ctx: Context, title: String, version: String,
                         chrome: Boolean, tap: Boolean, check: Boolean,
                         compact: Boolean): View {
        // frame is the rounded card that stacks the toolbar, divider, blurred rows and footer in
        // that order. The four flags each toggle one part on its own: AA_DEV passes chrome and
        // tap, and AA_UNKNOWN passes check and compact.
        val frame = card(ctx, 20)
        val toolbar = hbox(ctx, 10).apply {
            pad(ctx, 14, 0, 14, 0)
            // Back and overflow icons appear only with chrome, on either side of the title.
            if (chrome) addView(icon(ctx, R.drawable.ic_back, 18,
                clr(ctx, R.color.on2)))
            addView(text(ctx, title, 16f, 600), lp(0, WRAP_CONTENT, 1f))
            if (chrome) addView(icon(ctx, R.drawable.ic_more_vert, 20,
                clr(ctx, R.color.on2)))
        }
        frame.addView(toolbar, lpDp(ctx, MATCH_PARENT, 48))
        frame.addView(divider(ctx))
        val content = vbox(ctx, 12).apply {
            pad(ctx, 14, 14, 14, 12)
        }
        // Compact pages get two skeleton rows instead of four. Each number is a bar fill
        // percentage, so 62 fills 62 of the row's 100 weight units.
        val widths = if (compact) listOf(62, 80)
                     else listOf(62, 80, 54, 70)
        widths.forEach { w ->
            val row = hbox(ctx, 10)
            row.addView(bar(ctx, w), lp(0, WRAP_CONTENT, 1f))
            // With check, every skeleton row ends in an empty outlined box, paired with the filled
            // box added to the footer below.
            if (check) row.addView(View(ctx).apply {
                // Unchecked checkbox outline.
                background = shape(ctx, Color.TRANSPARENT,
                    radiusDp = 3, strokeColor = clr(ctx, R.color.line),
                    strokeDp = 2)
            }, lp(dp(ctx, 14), dp(ctx, 14)))
            content.addView(row, lp(MATCH_PARENT, WRAP_CONTENT))
        }
        blurred(content, 0.55f, 1.4f) // occluded content = blur
        frame.addView(content, lp(MATCH_PARENT, WRAP_CONTENT))
        // Highlighted row the user has to act on.
        val footer = hbox(ctx, 8).apply {
            // The footer is filled with pric, and its text and tap icon use onpric, marking the
            // row the user must act on.
            setBackgroundColor(clr(ctx, R.color.pric))
            pad(ctx, 14, 0, 10, 0)
            // The version text shrinks from 18 to 15 in compact mode, matching the footer height
            // of 52 instead of 72 passed below. maxLines = 1 keeps a long string from wrapping.
            addView(text(ctx, version, if (compact) 15f else 18f, 700, clr(ctx, R.color.onpric)).apply {
                maxLines = 1
            }, lp(0, WRAP_CONTENT, 1f))
            if (check) {
                // Checked checkbox: solid square with a white tick.
                addView(FrameLayout(ctx).apply {
                    background = shape(ctx, AA_CHECK, radiusDp = 5)
                    addView(icon(ctx, R.drawable.ic_check, 20, WHITE),
                        FrameLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20), android.view.Gravity.CENTER))
                }, lp(dp(ctx, 28), dp(ctx, 28)))
            }
            // The tap hint is a hand icon plus a "×10" badge, added only when tap is set.
            if (tap) addView(hbox(ctx, 6).apply {
                addView(icon(ctx, R.drawable.ic_hand_tap, 34,
                    clr(ctx, R.color.onpric)))
                addView(badge(ctx, "×10", 18f, 6))
            })
        }
        frame.addView(footer, lpDp(ctx, MATCH_PARENT, if (compact) 52 else 72))
        // The card and the scroll arrow share a FrameLayout. The card's end margin of 34 leaves
        // room for the 24-wide arrow pinned to END, with a gap of 10 between them.
        return FrameLayout(ctx).apply {
            addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                marginEnd = dp(ctx, 34) // leaves the gutter the scroll arrow lives in
            })
            addView(scrollArrow(ctx), FrameLayout.LayoutParams(dp(ctx, 24), MATCH_PARENT,
                android.view.Gravity.END))
        }
    }

    /** Right-edge scroll hint: a vertical stripe fading in from transparent
     *  down to the accent colour, above a bottom arrow. */
    private fun scrollArrow(ctx: Context): View {
        // acc is a packed ARGB int. Masking it with 0xFFFFFF on the next line zeroes only the
        // alpha byte, so 0xFF123456 would become 0x00123456. The gradient then fades without
        // shifting colour.
        val acc = clr(ctx, R.color.acc)
        val clear = acc and 0xFFFFFF // same hue, transparent
        return FrameLayout(ctx).apply {
            addView(View(ctx).apply {
                background = GradientDrawable().apply {
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM
                    // With stops at 0, 0.7 and 1, the stripe goes from clear at the top to full
                    // accent 70% of the way down, then stays solid to the bottom next to the
                    // arrow.
                    setColors(intArrayOf(clear, acc, acc), floatArrayOf(0f, 0.7f, 1f))
                }
            }, FrameLayout.LayoutParams(dp(ctx, 4), MATCH_PARENT).apply {
                // A start margin of 10 plus a width of 4 centres the stripe in the 24-wide frame
                // (10 + 4 + 10). The bottom margin of 15 ends the stripe at about the top of the
                // 16-high arrow pinned to BOTTOM.
                marginStart = dp(ctx, 10)
                bottomMargin = dp(ctx, 15)
            })
            addView(icon(ctx, R.drawable.ic_scroll_arrow, 24, acc),
                FrameLayout.LayoutParams(dp(ctx, 24), dp(ctx, 16),
                    android.view.Gravity.BOTTOM))
        }
    }

    /**
     * Android Auto page with its overflow menu open: the ⋮ button is a
     * highlighted circle and the menu's start item is tinted with a tap hint.
     */
    private fun menuWindow(ctx: Context): View {
        // root holds the page: toolbar, divider and blurred rows. The menu is not placed inside
        // root but over it, in the FrameLayout returned at the end.
        val root = vbox(ctx)
        val toolbar = hbox(ctx, 10).apply {
            pad(ctx, 14, 0, 8, 0)
            addView(icon(ctx, R.drawable.ic_back, 18,
                clr(ctx, R.color.on2)))
            addView(text(ctx, ctx.getString(R.string.mock_aa_title), 16f, 600), lp(0, WRAP_CONTENT, 1f))
            addView(FrameLayout(ctx).apply { // pressed ⋮ button = pric circle
                background = oval(ctx, clr(ctx, R.color.pric))
                addView(icon(ctx, R.drawable.ic_more_vert, 20,
                    clr(ctx, R.color.onpric)),
                    FrameLayout.LayoutParams(dp(ctx, 20), dp(ctx, 20),
                        android.view.Gravity.CENTER))
            }, lp(dp(ctx, 32), dp(ctx, 32)))
        }
        root.addView(toolbar, lpDp(ctx, MATCH_PARENT, 48))
        root.addView(divider(ctx))
        val content = vbox(ctx, 12).apply {
            pad(ctx, 14, 14, 14, 14)
        }
        listOf(62, 80, 54, 70, 48).forEach { w ->
            content.addView(bar(ctx, w), lp(MATCH_PARENT, WRAP_CONTENT))
        }
        // The five bars here use no checkboxes and are faded further than aaWindow's rows (alpha
        // 0.45 against 0.55), with the same blur radius.
        blurred(content, 0.45f, 1.4f)
        root.addView(content, lp(MATCH_PARENT, WRAP_CONTENT))
        // Popup surface: rounded, elevated, four single-line items.
        val menu = vbox(ctx).apply {
            background = shape(ctx, clr(ctx, R.color.surf), radiusDp = 12)
            pad(ctx, 0, 6, 0, 6)
            // Elevation casts a shadow, so the menu stands above the blurred page. Items are added
            // without params because menuWindowItem sets its own layoutParams.
            elevation = dp(ctx, 6).toFloat()
        }
        menu.addView(menuWindowItem(ctx, ctx.getString(R.string.mock_menu_help), 34))
        menu.addView(menuWindowItem(ctx, ctx.getString(R.string.mock_aadev_title), 34))
        // Only the start item is tinted and taller (42 against 34). With 6 padding at top and
        // bottom, the menu is 6 + 34 + 34 + 42 + 34 + 6 = 156 high.
        menu.addView(menuWindowItem(ctx, ctx.getString(R.string.mock_menu_start), 42, tinted = true))
        menu.addView(menuWindowItem(ctx, ctx.getString(R.string.mock_menu_exit), 34))
        return FrameLayout(ctx).apply {
            // Page surface clips its content to the rounded corners.
            background = shape(ctx, clr(ctx, R.color.surf), radiusDp = 20)
            clipToOutline = true
            addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // The menu is pinned to the top-end corner at a fixed width of 228. Its top margin of
            // 44 is 4 less than the 48-high toolbar, so its top edge overlaps the toolbar
            // slightly.
            addView(menu, FrameLayout.LayoutParams(dp(ctx, 228), WRAP_CONTENT,
                android.view.Gravity.END or android.view.Gravity.TOP).apply {
                topMargin = dp(ctx, 44) // directly under the ⋮
                marginEnd = dp(ctx, 6)
            })
        }
    }

    // One overflow-menu row; the tinted row is the one to tap.
    private fun menuWindowItem(ctx: Context, label: String, rowDp: Int,
                         tinted: Boolean = false): LinearLayout =
        hbox(ctx, 4).apply {
            // The tinted row keeps only 6 of end padding, leaving room for the tap icon that only
            // it carries.
            setPaddingRelative(dp(ctx, 12), 0, dp(ctx, if (tinted) 6 else 12), 0)
            if (tinted) setBackgroundColor(clr(ctx, R.color.pric))
            // The tinted label is smaller (11 against 12) but bold, with tighter letter spacing.
            // maxLines = 1 stops any label from wrapping inside the fixed-height row.
            addView(text(ctx, label, if (tinted) 11f else 12f,
                if (tinted) 700 else 400,
                clr(ctx, if (tinted) R.color.onpric else R.color.on2)).apply {
                maxLines = 1
                if (tinted) letterSpacing = -0.01f
            }, lp(0, WRAP_CONTENT, 1f))
            if (tinted) addView(icon(ctx, R.drawable.ic_hand_tap, 20,
                clr(ctx, R.color.onpric)))
            // The row sets its own layoutParams with height rowDp. That way menu.addView(item)
            // with no params keeps this height.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx, rowDp))
        }


    /** Notification shade: status bar, blurred quick tiles and the app's notification. */
    private fun shade(ctx: Context): View {
        // panel stacks, in order: the status row, the blurred quick-tile skeleton, the app's
        // notification and a drag handle.
        val panel = vbox(ctx, 8).apply {
            background = shape(ctx, clr(ctx, R.color.surf), radiusDp = 20)
            pad(ctx, 10, 8, 10, 10)
        }
        panel.addView(hbox(ctx).apply {
            pad(ctx, 6, 0, 6, 0)
            // The clock shows fixed text, not the device time.
            addView(text(ctx, "12:30", 12f, 600), lp(0, WRAP_CONTENT, 1f))
            addView(icon(ctx, R.drawable.ic_status_wifi, 14,
                clr(ctx, R.color.on)))
            addView(icon(ctx, R.drawable.ic_status_battery, 18,
                clr(ctx, R.color.on)), lp(dp(ctx, 18), dp(ctx, 10))
                .margins(ctx, 6, 0, 0, 0))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        val skel = hbox(ctx, 8)
        // Four equal-weight tiles split the row width. The radius of 13 is half the tile height of
        // 26.
        repeat(4) {
            skel.addView(View(ctx).apply {
                background = shape(ctx, clr(ctx, R.color.line), radiusDp = 13)
            }, lp(0, dp(ctx, 26), 1f)) // pill-shaped skeleton tiles
        }
        blurred(skel, 0.55f, 1.2f)
        panel.addView(skel, lp(MATCH_PARENT, WRAP_CONTENT))
        // The notification card is outlined in pri to single it out. Gravity TOP lines the icon
        // tile up with the first text line instead of centring it against the whole column.
        val toast = hbox(ctx, 12).apply {
            gravity = android.view.Gravity.TOP
            background = shape(ctx, clr(ctx, R.color.bg), radiusDp = 16,
                strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            pad(ctx, 12, 10, 12, 10)
            addView(FrameLayout(ctx).apply {
                background = shape(ctx, clr(ctx, R.color.pri), radiusDp = 12)
                addView(icon(ctx, R.drawable.ic_logo, 22,
                    clr(ctx, R.color.onpri)),
                    FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), android.view.Gravity.CENTER))
            }, lp(dp(ctx, 36), dp(ctx, 36)))
            val body = vbox(ctx, 2).apply {
                addView(text(ctx, ctx.getString(R.string.mock_notif_now), 13f, 400, clr(ctx, R.color.on2)))
                // Status title + the ongoing-notification subtitle.
                addView(text(ctx, ctx.getString(R.string.home_title_ok), 16f, 600))
                addView(text(ctx, ctx.getString(R.string.notif_video_usb), 14f, 400, clr(ctx, R.color.on2)))
            }
            addView(body, lp(0, WRAP_CONTENT, 1f))
        }
        panel.addView(toast, lp(MATCH_PARENT, WRAP_CONTENT))
        val handle = View(ctx).apply {
            background = shape(ctx, clr(ctx, R.color.line), radiusDp = 2)
        }
        // The handle is centred by its own gravity inside the vertical panel.
        panel.addView(handle, lp(dp(ctx, 36), dp(ctx, 4))
            .also { it.gravity = android.view.Gravity.CENTER_HORIZONTAL })
        return panel
    }

    /** Background activity setting: caption + "no limits" row with a check. */
    private fun activityControl(ctx: Context): View {
        // A caption sits above a surf card whose title, subtitle and check all use SYS_BLUE,
        // showing the row as the selected option.
        val root = vbox(ctx, 6)
        root.addView(text(ctx, ctx.getString(R.string.mock_bg_activity), 13f, 400, clr(ctx, R.color.on2))
            .also { it.pad(ctx, 6, 0, 6, 0) })
        root.addView(hbox(ctx, 10).apply {
            background = shape(ctx, clr(ctx, R.color.surf), radiusDp = 16)
            pad(ctx, 14, 12, 14, 12)
            addView(vbox(ctx, 2).apply {
                addView(text(ctx, ctx.getString(R.string.mock_bg_no_limits), 15f, 600, SYS_BLUE))
                addView(text(ctx, ctx.getString(R.string.mock_bg_no_limits_sub), 12f, 400, SYS_BLUE).apply {
                    lineHeight = dp(ctx, 16)
                })
            }, lp(0, WRAP_CONTENT, 1f))
            addView(icon(ctx, R.drawable.ic_check, 22, SYS_BLUE))
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        return root
    }

    /** Xiaomi autostart list: the app's row with its switch on. */
    private fun autostartList(ctx: Context): View {
        // Built only for Xiaomi devices (see build). The card has a 36-high caption row above the
        // app's 56-high row, which is tinted pric.
        val card = card(ctx, 16)
        card.addView(text(ctx, ctx.getString(R.string.mock_bg_autostart), 13f, 600,
            clr(ctx, R.color.on2)).also {
            it.pad(ctx, 14, 0, 14, 0)
            it.gravity = android.view.Gravity.CENTER_VERTICAL
        }, lpDp(ctx, MATCH_PARENT, 36))
        val row = hbox(ctx, 12).apply {
            setBackgroundColor(clr(ctx, R.color.pric)) // the row to act on is brand-tinted
            pad(ctx, 14, 0, 12, 0)
            addView(FrameLayout(ctx).apply {
                background = shape(ctx, clr(ctx, R.color.pri), radiusDp = 10) // app icon tile = pri
                addView(icon(ctx, R.drawable.ic_logo, 22,
                    clr(ctx, R.color.onpri)),
                    FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22), android.view.Gravity.CENTER))
            }, lp(dp(ctx, 32), dp(ctx, 32)))
            // The app name is a literal here rather than a string resource, so it is the same in
            // every locale.
            addView(text(ctx, "Headswap", 15f, 700, clr(ctx, R.color.onpric)), lp(0, WRAP_CONTENT, 1f))
            // The switch is forced on to show the target state.
            addView(styledSwitch(ctx).apply { isChecked = true })
        }
        card.addView(row, lpDp(ctx, MATCH_PARENT, 56))
        return card
    }

    /** System mic permission dialog. */
    private fun micDialog(ctx: Context): View {
        // A centred column: the icon tile, then the question text, then the buttons.
        val win = vbox(ctx, 8).apply {
            background = shape(ctx, clr(ctx, R.color.surf), radiusDp = 22)
            pad(ctx, 14, 14, 14, 12)
            gravity = android.view.Gravity.CENTER_HORIZONTAL
        }
        // Icon tile + mic glyph.
        win.addView(FrameLayout(ctx).apply {
            background = shape(ctx, clr(ctx, R.color.surf2), 8)
            addView(icon(ctx, R.drawable.ic_mic, 18, clr(ctx, R.color.on)),
                FrameLayout.LayoutParams(dp(ctx, 18), dp(ctx, 18), android.view.Gravity.CENTER))
        }, lp(dp(ctx, 32), dp(ctx, 32)))
        win.addView(text(ctx, ctx.getString(R.string.mock_mic_question), 14f, 400).also {
            it.gravity = android.view.Gravity.CENTER
            it.lineHeight = dp(ctx, 19)
            it.pad(ctx, 8, 0, 8, 4)
        }, lp(MATCH_PARENT, WRAP_CONTENT))
        // Three buttons: the highlighted 'while using' one, then 'only this time' and 'deny'.
        win.addView(hbox(ctx, 6).apply {
            gravity = android.view.Gravity.CENTER
            // The "while using" button combines the SYS_BUTTON fill with a pri outline and a white
            // tap icon, marking it as the choice to make.
            background = shape(ctx, SYS_BUTTON, radiusDp = 20,
                strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            addView(text(ctx, ctx.getString(R.string.mock_mic_while_using), 13f, 600, WHITE))
            addView(icon(ctx, R.drawable.ic_hand_tap, 20, WHITE))
        }, lpDp(ctx, MATCH_PARENT, 40))
        // The remaining two buttons share one style and are built from their string ids in list
        // order.
        listOf(R.string.mock_mic_once, R.string.mock_mic_deny).forEach { label ->
            win.addView(text(ctx, ctx.getString(label), 13f, 400).also {
                it.gravity = android.view.Gravity.CENTER
                it.background = shape(ctx, clr(ctx, R.color.surf2), radiusDp = 18)
            }, lpDp(ctx, MATCH_PARENT, 36))
        }
        return win
    }


    /**
     * Bluetooth settings rows: the master toggle, the connected head unit row
     * (car icon, connected sub-line, chevron) and a blurred skeleton row.
     */
    private fun bluetoothRows(ctx: Context): List<View> {
        // toggle and host both carry the pri outline of width 3 that marks rows to act on, while
        // own is a plain blurred skeleton. minimumHeight gives the three rows floors of 52, 60 and
        // 48.
        val toggle = hbox(ctx).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16, strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            pad(ctx, 14, 0, 12, 0)
            addView(text(ctx, ctx.getString(R.string.mock_bt_title), 15f, 600), lp(0, WRAP_CONTENT, 1f))
            // sysSwitch sets its own layoutParams, so no params are passed here.
            addView(sysSwitch(ctx))
            minimumHeight = dp(ctx, 52)
        }
        val host = hbox(ctx, 12).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16, strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            pad(ctx, 14, 0, 12, 0)
            addView(icon(ctx, R.drawable.ic_car, 24, clr(ctx, R.color.on)))
            addView(vbox(ctx, 2).apply {
                addView(text(ctx, ctx.getString(R.string.mock_bt_headunit), 15f, 600))
                addView(text(ctx, ctx.getString(R.string.mock_bt_connected), 12f, 400, SYS_BLUE))
            }, lp(0, WRAP_CONTENT, 1f))
            // Chevron on a round grey button surface.
            addView(FrameLayout(ctx).apply {
                background = oval(ctx, clr(ctx, R.color.surf2))
                addView(icon(ctx, R.drawable.ic_chevron, 14,
                    clr(ctx, R.color.on2)), FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14),
                    android.view.Gravity.CENTER))
            }, lp(dp(ctx, 26), dp(ctx, 26)))
            minimumHeight = dp(ctx, 60)
        }
        val own = hbox(ctx, 12).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16)
            pad(ctx, 14, 0, 14, 0)
            addView(View(ctx).apply {
                background = oval(ctx, clr(ctx, R.color.line))
            }, lp(dp(ctx, 22), dp(ctx, 22)))
            addView(bar(ctx, 55), lp(0, WRAP_CONTENT, 1f))
            minimumHeight = dp(ctx, 48)
        }
        blurred(own, 0.5f, 1.2f)
        // build adds the rows in this list order, top to bottom.
        return listOf(toggle, host, own)
    }

    /**
     * Location settings rows: the use-location toggle with its sub-line and
     * a blurred list of skeleton rows.
     */
    private fun locationRows(ctx: Context): List<View> {
        // Unlike in bluetoothRows, this toggle gets its height from vertical padding of 12 around
        // a two-line column, not from minimumHeight.
        val toggle = hbox(ctx, 12).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16, strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            pad(ctx, 14, 12, 12, 12)
            addView(vbox(ctx, 2).apply {
                addView(text(ctx, ctx.getString(R.string.mock_loc_use), 15f, 600))
                addView(text(ctx, ctx.getString(R.string.mock_loc_use_sub), 12f, 400, clr(ctx, R.color.on2)).apply {
                    lineHeight = dp(ctx, 16)
                })
            }, lp(0, WRAP_CONTENT, 1f))
            addView(sysSwitch(ctx))
        }
        val recent = vbox(ctx, 8)
        // Two skeleton rows at 60 and 45 percent fill are blurred together as one group through
        // their container.
        listOf(60, 45).forEach { w ->
            recent.addView(hbox(ctx).apply {
                background = shape(ctx, clr(ctx, R.color.surf), 16)
                pad(ctx, 14, 0, 14, 0)
                addView(bar(ctx, w), lp(0, WRAP_CONTENT, 1f))
            }, lpDp(ctx, MATCH_PARENT, 48))
        }
        blurred(recent, 0.5f, 1.2f)
        return listOf(toggle, recent)
    }

    /**
     * System USB dialog: question, blurred body, a checked "use by default"
     * box and the cancel / OK buttons.
     */
    private fun usbDialog(ctx: Context): View {
        // A dialog column: the question, blurred body bars, the checked default box with its
        // label, then right-aligned buttons.
        val win = vbox(ctx, 14).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 24)
            pad(ctx, 20, 20, 20, 20)
        }
        win.addView(text(ctx, ctx.getString(R.string.mock_usb_question), 15f, 400).apply { lineHeight = dp(ctx, 21) })
        val body = vbox(ctx, 6)
        // These bars pass a height of 9, so bar's radius is 9 / 2 = 4 by integer division,
        // slightly short of fully round.
        body.addView(bar(ctx, 85, 9), lp(MATCH_PARENT, WRAP_CONTENT))
        body.addView(bar(ctx, 60, 9), lp(MATCH_PARENT, WRAP_CONTENT))
        blurred(body, 0.6f, 1.6f)
        win.addView(body, lp(MATCH_PARENT, WRAP_CONTENT))
        win.addView(hbox(ctx, 10).apply {
            // tip is the checked "use by default" box: a pri square with an onpri tick.
            val tip = FrameLayout(ctx).apply {
                background = shape(ctx, clr(ctx, R.color.pri), radiusDp = 4)
                addView(icon(ctx, R.drawable.ic_check, 14, clr(ctx, R.color.onpri)),
                    FrameLayout.LayoutParams(dp(ctx, 14), dp(ctx, 14), android.view.Gravity.CENTER))
            }
            addView(tip, lp(dp(ctx, 20), dp(ctx, 20)))
            addView(text(ctx, ctx.getString(R.string.mock_usb_default), 14f, 400, clr(ctx, R.color.on2)))
        })
        win.addView(hbox(ctx, 20).apply {
            gravity = android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL
            // Cancel is faded to 0.6 and OK gets a pric background, so OK stands out as the button
            // to press.
            addView(text(ctx, ctx.getString(R.string.mock_cancel), 15f, 600, clr(ctx, R.color.acc)).apply { alpha = 0.6f })
            addView(text(ctx, ctx.getString(R.string.mock_ok), 15f, 600, clr(ctx, R.color.acc)).apply {
                background = shape(ctx, clr(ctx, R.color.pric), radiusDp = 12)
                pad(ctx, 10, 2, 10, 2)
            })
        })
        return win
    }

    /** System developer options mock. */
    fun developerOptions(ctx: Context): View {
        // build uses this for ACTIVATE. It stacks the rows from developerRows in a vbox(ctx, 8),
        // each at full width.
        val rows = developerRows(ctx)
        return vbox(ctx, 8).apply {
            rows.forEach { addView(it, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
    }

    /**
     * Rows in order: a caption, the mock_dev_wifi toggle outlined in pri, the pairing text row,
     * and a blurred skeleton row.
     */
    private fun developerRows(ctx: Context): List<View> {
        val hint = text(ctx, ctx.getString(R.string.mock_dev_title), 13f, 600, clr(ctx, R.color.on2)).apply {
            pad(ctx, 6, 0, 6, 0)
        }
        val wifi = hbox(ctx).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16, strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            pad(ctx, 14, 0, 12, 0)
            addView(text(ctx, ctx.getString(R.string.mock_dev_wifi), 15f, 600), lp(0, WRAP_CONTENT, 1f))
            addView(sysSwitch(ctx))
            minimumHeight = dp(ctx, 52)
        }
        val pair = hbox(ctx).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16)
            pad(ctx, 14, 8, 14, 8)
            addView(text(ctx, ctx.getString(R.string.mock_dev_pair), 14f, 400).apply {
                lineHeight = dp(ctx, 19)
            }, lp(0, WRAP_CONTENT, 1f))
            minimumHeight = dp(ctx, 48)
        }
        val old = hbox(ctx, 12).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16)
            pad(ctx, 14, 0, 14, 0)
            addView(bar(ctx, 55), lp(0, WRAP_CONTENT, 1f))
            minimumHeight = dp(ctx, 44)
        }
        blurred(old, 0.5f, 1.2f)
        return listOf(hint, wifi, pair, old)
    }

    /** System About phone page with the build number row to tap. */
    fun aboutPhone(ctx: Context): View {
        // build uses this for DEVMODE. It stacks the rows from aboutRows the same way
        // developerOptions does.
        val rows = aboutRows(ctx)
        return vbox(ctx, 8).apply {
            rows.forEach { addView(it, lp(MATCH_PARENT, WRAP_CONTENT)) }
        }
    }

    private fun aboutRows(ctx: Context): List<View> {
        val hint = text(ctx, ctx.getString(R.string.mock_about_title), 13f, 600, clr(ctx, R.color.on2)).apply {
            pad(ctx, 6, 0, 6, 0)
        }
        val item = hbox(ctx, 8).apply {
            background = shape(ctx, clr(ctx, R.color.surf), 16, strokeColor = clr(ctx, R.color.pri), strokeDp = 3)
            pad(ctx, 14, 8, 12, 8)
            addView(vbox(ctx, 2).apply {
                addView(text(ctx, ctx.getString(R.string.mock_about_build), 15f, 600))
                addView(text(ctx, ctx.getString(R.string.mock_about_build_sub), 12f, 400, clr(ctx, R.color.on2)).apply {
                    lineHeight = dp(ctx, 16)
                })
            }, lp(0, WRAP_CONTENT, 1f))
            addView(icon(ctx, R.drawable.ic_hand_tap, 30, clr(ctx, R.color.acc)))
            addView(badge(ctx, "×7", 16f, 5))
            minimumHeight = dp(ctx, 60)
        }
        // The build number row sits between two skeleton rows (62 and 48 percent fill), so it
        // shows as one entry in a longer list. Its "×7" badge gives the tap count.
        return listOf(hint, skeletonRow(ctx, 62), item, skeletonRow(ctx, 48))
    }

    // ---- helpers ----

    /** One blurred skeleton row. */
    private fun skeletonRow(ctx: Context, widthPct: Int): LinearLayout =
        hbox(ctx, 12).apply {
            background = shape(ctx, clr(ctx, R.color.surf), radiusDp = 16)
            pad(ctx, 14, 0, 14, 0)
            addView(bar(ctx, widthPct), lp(0, WRAP_CONTENT, 1f))
            minimumHeight = dp(ctx, 44)
            // blurred is applied to the row itself inside apply, so the surf background fades and
            // blurs along with its bar.
            blurred(this, 0.5f, 1.2f)
        }

    /** Rounded skeleton bar filling [widthPct] percent of the row. */
    private fun bar(ctx: Context, widthPct: Int, heightDp: Int = 10): View =
        hbox(ctx).apply {
            // weightSum 100 turns the two weights into percentages: widthPct 62 gives the filled
            // bar 62 and the empty spacer 38 of the row width.
            weightSum = 100f
            addView(View(ctx).apply {
                // The corner radius is half the height, so the default height of 10 gives 5 and
                // fully round ends.
                background = shape(ctx, clr(ctx, R.color.line), radiusDp = heightDp / 2)
            }, LinearLayout.LayoutParams(0, dp(ctx, heightDp), widthPct.toFloat()))
            addView(View(ctx), LinearLayout.LayoutParams(0, dp(ctx, heightDp), (100 - widthPct).toFloat()))
        }

    /** Fades the view and, on Android 12+, blurs it. */
    private fun <T : View> blurred(view: T, alpha: Float, radiusDp: Float): T {
        // Alpha is set on every API level. The blur is added only from API 31, where
        // View.setRenderEffect exists, so older devices show faded but sharp content.
        view.alpha = alpha
        if (Build.VERSION.SDK_INT >= 31) {
            // The radius is converted from dp to pixels through the display density. For example,
            // 1.4 at density 3.0 gives 4.2 px, applied on both axes.
            val px = radiusDp * view.resources.displayMetrics.density
            view.setRenderEffect(RenderEffect.createBlurEffect(
                px, px, Shader.TileMode.CLAMP))
        }
        // The same view is returned, so callers can use the call inline or chain it.
        return view
    }


    /** Pri-filled pill with onpri text. */
    private fun badge(ctx: Context, label: String, textSp: Float,
                      vPadDp: Int): TextView = text(ctx, label, textSp, 700,
        clr(ctx, R.color.onpri)).apply {
        // A radius of 16 and horizontal padding of 12 give the pill shape. Callers choose the
        // vertical padding: 6 for the "×10" badge and 5 for "×7".
        background = shape(ctx, clr(ctx, R.color.pri), radiusDp = 16)
        pad(ctx, 12, vPadDp, 12, vPadDp)
    }

    /** System switch in the on state: pill track with a round knob at the end. */
    private fun sysSwitch(ctx: Context): View = FrameLayout(ctx).apply {
        // The radius of 14 is half the 28-high track, so the track has round ends.
        background = shape(ctx, SYS_BLUE, radiusDp = 14) // track
        val knob = View(ctx).apply {
            background = oval(ctx, WHITE)
        }
        addView(knob, FrameLayout.LayoutParams(dp(ctx, 22), dp(ctx, 22),
            android.view.Gravity.END or android.view.Gravity.CENTER_VERTICAL).apply {
            // A 22-high knob in the 28-high track leaves 3 above and below, and marginEnd 3 gives
            // the same gap at the end.
            marginEnd = dp(ctx, 3)
        })
        // The switch sets its own 48 by 28 layoutParams, so callers add it without passing params.
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 48), dp(ctx, 28))
    }

}
