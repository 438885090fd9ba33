package com.torravel.headswap.launcher

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Card content of the map-side card: a title, then one row of layout options
 * per entry of [list], each option showing a miniature of its layout.
 */
@Composable
internal fun LauncherMetrics.MapSideCardContent(d: Double, list: List<List<LayoutOpt>>, model: LauncherModel) {
    fun s(v: Int): Int = sideScale(d, v)
    Column(
        Modifier.fillMaxSize().padding(
            start = dp(s(24)), top = dp(s(14)), end = dp(s(24)), bottom = dp(s(20)),
        ),
        verticalArrangement = Arrangement.spacedBy(dp(s(14))),
        horizontalAlignment = Alignment.Start,
    ) {
        Txt(
            stringResource(R.string.l_s_layout),
            spec.f2,
        )

        // Each row takes an equal share of the height left after the title. An empty list shows
        // only the title.
        list.forEach { row ->
            Row(
                Modifier.weight(1f).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(dp(s(24))),
                verticalAlignment = Alignment.Top,
            ) {
                // Options split the row width equally, so rows with fewer options get wider boxes.
                row.forEach { opt ->
                    val selected = model.homeLayout == opt.layout &&
                        (opt.layout != HomeLayout.QUAD || model.mapLeft == opt.left)
                    // The option's box background is transparent here.
                    OptionBox(
                        selected = selected,
                        modifier = Modifier.weight(1f).fillMaxHeight(),
                        shape = RoundedCornerShape(dp(spec.radius)),
                        label = opt.label,
                        color = Color.Transparent,
                        onClick = { model.chooseHomeLayout(opt.layout, opt.left) },
                    ) {
                        Column(
                            Modifier.fillMaxSize().padding(dp(s(10))),
                            verticalArrangement = Arrangement.spacedBy(dp(s(8))),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Ltr {
                                if (opt.layout == HomeLayout.QUAD) {
                                    HomeMiniature(
                                        opt.left, s(6),
                                        Modifier.weight(1f).fillMaxWidth(),
                                    )
                                } else {
                                    // The flag is true only for WIDE_LEFT. Any other non-QUAD
                                    // layout is drawn with the opposite side wide.
                                    TwoMiniature(
                                        opt.layout == HomeLayout.WIDE_LEFT, s(6),
                                        Modifier.weight(1f).fillMaxWidth(),
                                    )
                                }
                            }
                            // Wrapping is off, so a long label stays on one line instead of taking
                            // height from the miniature.
                            Txt(
                                opt.label,
                                spec.f2,
                                weight = FontWeight.SemiBold,
                                softWrap = false,
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun PortraitLayoutCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val spec = metrics.spec
    val sc = spec.t / 96.0
    // Scales a base size by spec.t against 96, never below 1. With t = 48: s(13) = round(6.5) = 7,
    // and s(3) = 2.
    fun s(v: Int): Int = kotlin.math.max(1, (v * sc).roundToInt())
    val model = LauncherModel
    // True only for QUAD with the map on the left. Any other layout shows the "right" label and
    // miniature even when mapLeft is set.
    val quadLeft = model.homeLayout == HomeLayout.QUAD && model.mapLeft
    Card(modifier) {
        with(metrics) {
            Column(verticalArrangement = Arrangement.spacedBy(dp(s(13)))) {
                Row(
                    Modifier.fillMaxWidth().heightIn(min = dp(s(78))),
                    horizontalArrangement = Arrangement.spacedBy(dp(s(26))),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(dp(s(22))),
                    ) {
                        Txt(
                            stringResource(R.string.l_s_layout),
                            spec.f2,
                            color = C.Text,
                            maxLines = 1,
                            weight = FontWeight.ExtraBold,
                        )
                        Txt(
                            stringResource(R.string.l_s_map_hint),
                            spec.f2,
                            color = Color(0xFF889DB5),
                        )
                    }

                    // The toggle flips mapLeft but leaves homeLayout as it is. Its label and
                    // miniature change only while the layout is QUAD.
                    Surface(
                        modifier = Modifier
                            .clickable { model.mapLeft = !model.mapLeft }
                            .hoverHand(),
                        shape = RoundedCornerShape(dp(8)),
                        color = Color(0xFF0C141D).copy(alpha = 0.65f),
                        border = BorderStroke(dp(spec.border), C.Border),
                    ) {
                        Row(
                            Modifier.padding(horizontal = dp(s(7)), vertical = dp(s(7))),
                            horizontalArrangement = Arrangement.spacedBy(dp(s(6))),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Ltr {
                                Box(
                                    Modifier.width(dp(s(40))).height(dp(s(22))),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    HomeMiniature(
                                        quadLeft,
                                        s(3),
                                        Modifier.width(dp(s(30))).fillMaxHeight(),
                                    )
                                }
                            }
                            Txt(
                                if (quadLeft) stringResource(R.string.l_s_map_left) else stringResource(R.string.l_s_map_right),
                                spec.f3,
                                color = C.Text,
                                maxLines = 1,
                                weight = FontWeight.Bold,
                            )
                        }
                    }
                }

                // Each entry holds a layout, its left flag and its label. The left flag only
                // affects selection and the miniature for QUAD, so the WIDE_LEFT entry's false is
                // ignored.
                val layoutBoxes = listOf(
                    Triple(HomeLayout.WIDE_LEFT, false, "HS HS STATS"),
                    Triple(HomeLayout.QUAD, true, "Map SB SB SB"),
                    Triple(HomeLayout.QUAD, false, "SB SB SB MAP"),
                )

                // Fills the card height left over after the header row.
                Row(
                    Modifier.fillMaxWidth().weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(dp(s(9))),
                ) {
                    layoutBoxes.forEach { (layout, left, label) ->
                        val selected = model.homeLayout == layout &&
                            (layout != HomeLayout.QUAD || model.mapLeft == left)
                        OptionBox(
                            selected = selected,
                            modifier = Modifier.weight(1f).fillMaxHeight(),
                            shape = RoundedCornerShape(dp(8)),
                            label = label,
                            onClick = { model.chooseHomeLayout(layout, left) },
                        ) {
                            Column(
                                Modifier.fillMaxSize().padding(dp(s(11))),
                                verticalArrangement = Arrangement.spacedBy(dp(s(11))),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                Ltr {
                                    if (layout == HomeLayout.QUAD) {
                                        HomeMiniature(
                                            left, s(4),
                                            Modifier.weight(1f).fillMaxWidth(0.92f),
                                        )
                                    } else {
                                        // Passes true unconditionally, because WIDE_LEFT is the
                                        // only non-QUAD entry in layoutBoxes.
                                        TwoMiniature(
                                            true, s(4),
                                            Modifier.weight(1f).fillMaxWidth(0.92f),
                                        )
                                    }
                                }
                                Txt(
                                    label,
                                    spec.f2,
                                    color = C.Text,
                                    maxLines = 1,
                                    weight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// Scales a base size by the card scale, never going below 1.
private fun sideScale(scale: Double, base: Int): Int {
    // Rounds the scaled size but never returns below 1. With scale 0.5: base 24 gives 12, and base
    // 1 gives 1. With scale 0.4, base 1 rounds to 0 and is raised to 1.
    fun s(v: Int): Int = max(1, (v * scale).roundToInt())
    return s(base)
}
