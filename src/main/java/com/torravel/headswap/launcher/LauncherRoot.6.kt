package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

/**
 * Emits the rail contents in a fixed top-to-bottom order: any clock variant first, then back, logo
 * and gear, then the optional card view button.
 */
@Composable
private fun RailItems(scope: ColumnScope, glass: Boolean) {
    val m = localMetrics.current
    val sp = m.spec
    val accentC = localAccent.current
    val st = LauncherModel.status

    // Plain clock text when the rail shows the clock without the AM/PM pill.
    if (sp.clockInRail && !sp.clockRailAmPm) {
        Txt(st.time, sp.f1, color = Pal.RAIL, weight = FontWeight.SemiBold, tight = true)
    }
    // This check is independent of clockInRail, so the time still shows here when clockRailAmPm is
    // set alone.
    if (sp.clockRailAmPm) {
        Column(
            verticalArrangement = Arrangement.spacedBy(m.dp(sp.clockGap)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Txt(st.time, sp.f1, color = Pal.RAIL, weight = FontWeight.SemiBold, tight = true)
            Box(
                modifier = Modifier
                    .height(m.dp(sp.amPmPillH))
                    .border(m.dp(sp.amPmPillBorder), accentC, RoundedCornerShape(m.dp(sp.amPmPillH)))
                    .padding(horizontal = m.dp(sp.amPmPillPadH)),
                contentAlignment = Alignment.Center,
            ) {
                // Unbounded height lets the glyphs overflow the fixed pill height instead of being
                // clipped.
                Txt(
                    if (st.pm) "PM" else "AM", sp.railAmPmFs,
                    modifier = Modifier.wrapContentHeight(unbounded = true),
                    color = accentC, weight = FontWeight.Bold, tight = true,
                )
            }
        }
    }

    // Stacked clock: hours and minutes in separate boxes with a separator between them.
    if (sp.clockStacked) {
        // With limit 2, parts[0] always exists; "12:34:56" gives ["12", "34:56"], and a time
        // without a colon gives a single part.
        val parts = st.time.split(":", limit = 2)
        Column(
            modifier = Modifier.height(m.dp(sp.clockH)),
            verticalArrangement = Arrangement.spacedBy(m.dp(sp.clockGap)),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The box is sized from the same clockHr value as the font, so the hour and minute
            // boxes match in height whatever the digits.
            Box(modifier = Modifier.height(m.dp(sp.clockHr)), contentAlignment = Alignment.Center) {
                Txt(parts[0], sp.clockHr, modifier = Modifier.wrapContentHeight(unbounded = true),
                    color = Pal.RAIL, weight = FontWeight.SemiBold, tight = true)
            }
            if (!sp.clockAmPm) {
                Box(
                    modifier = Modifier.width(m.dp(sp.sepW)).height(m.dp(sp.sepH))
                        .clip(RoundedCornerShape(m.dp(sp.sepH))).background(accentC),
                )
            } else {
                // One lambda draws both separators, so they keep the same size and rotation.
                val sep: @Composable () -> Unit = {
                    Box(
                        modifier = Modifier
                            .rotate(sp.amPmSepRot)
                            .width(m.dp(sp.amPmSepW)).height(m.dp(sp.amPmSepH))
                            .clip(RoundedCornerShape(m.dp(sp.amPmSepH))).background(accentC),
                    )
                }
                val ap: @Composable () -> Unit = {
                    Box(
                        modifier = Modifier.rotate(sp.amPmAmRot),
                        contentAlignment = Alignment.Center,
                    ) {
                        Txt(
                            text = if (st.pm) "PM" else "AM", size = sp.amPmFs,
                            modifier = Modifier.wrapContentHeight(unbounded = true),
                            color = accentC, weight = FontWeight.Bold, tight = true,
                        )
                    }
                }
                // Inline keeps the AM/PM group strictly LTR; otherwise the parts are stacked in a column.
                if (sp.amPmInline) {
                    Ltr {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            sep()
                            Spacer(Modifier.width(m.dp(4f)))
                            ap()
                            Spacer(Modifier.width(m.dp(4f)))
                            sep()
                        }
                    }
                } else {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(m.dp(sp.clockGap)),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { sep(); ap(); sep() }
                }
            }
            Box(modifier = Modifier.height(m.dp(sp.clockHr)), contentAlignment = Alignment.Center) {
                // A time with no colon leaves the minutes box empty rather than indexing past the
                // end.
                Txt(if (parts.size > 1) parts[1] else "", sp.clockHr,
                    modifier = Modifier.wrapContentHeight(unbounded = true),
                    color = Pal.SEC2, weight = FontWeight.SemiBold, tight = true)
            }
        }
    }

    // These calls fix the buttons' order within the rail.
    RailBackButton()
    RailLogoButton(glass)
    RailGearButton()

    // Card view button, when the spec places it in the rail.
    if (sp.cardViewInRail) CardViewButton(sp.rb, sp.ric, Color.Transparent, Pal.SEC2)
}
