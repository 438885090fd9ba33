package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
private fun playerIconContent(
    active: Boolean, m: LauncherMetrics, dims: SettingsDims, ring: Color, p: LauncherPalette,
    entry: PlayerOpt?,
    box: BoxScope, pressed: Boolean
) = box.run {
    // Outer ring, background-coloured gap ring and dimming when inactive, then the icon;
    // a tint covers it while pressed.
    Box(
        Modifier.matchParentSize()
            .then(if (active) Modifier.border(m.dp(dims.ring), ring, CircleShape) else Modifier)
            .padding(m.dp(dims.ring))
            .then(if (active) Modifier.border(m.dp(dims.ring), p.bgSolid, CircleShape) else Modifier)
            .padding(m.dp(dims.ring))
            .alpha(if (active) 1f else 0.6f), contentAlignment = Alignment.Center
    ) {
        Box(
            Modifier.fillMaxSize().clip(CircleShape).background(Pal.SURFACE_HI),
            contentAlignment = Alignment.Center
        ) {
            when (entry) {
                is PlayerOpt.App -> rememberPackageIcon(entry.pkg)?.let {
                    Image(
                        it,
                        null,
                        Modifier.fillMaxSize()
                    )
                }

                PlayerOpt.Last -> SvgIcon(
                    Ico.REPEAT, dims.playerIcon / 2, Pal.TEXT,
                    strokeScale = 2.6f
                )

                // A null entry shows an ellipsis in place of an icon.
                null -> Txt("\u2026", m.spec.f2, color = Pal.TEXT, weight = FontWeight.Bold)
            }
        }
        // This is drawn after the icon so the pressed tint sits on top of it.
        if (pressed) Box(
            Modifier.matchParentSize().clip(CircleShape).background(Pal.SURFACE_PRESSED)
        )
    }
}

@Composable
private fun MapSideCard(d: SettingsDims, modifier: Modifier) {
    val m = localMetrics.current
    // Captions scale with spec.t relative to 96, never below 1.
    val spec = m.spec
    val u = (spec.t / 96.0)
    // With spec.t = 120 and i = 10, the size is 13. With spec.t = 24 and i = 1, it rounds to 0 and
    // is raised to 1.
    fun scaled(i: Int) = maxOf(1, (i * u).roundToInt())
    val model = LauncherModel
    val grp = listOf(
        listOf(
            LayoutOpt(
                HomeLayout.QUAD, false,
                stringResource(R.string.l_s_right)
            ),
            LayoutOpt(HomeLayout.QUAD, true, stringResource(R.string.l_s_left))
        ),
        listOf(
            LayoutOpt(HomeLayout.WIDE_LEFT, false, "2 : 1"),
            LayoutOpt(HomeLayout.WIDE_RIGHT, false, "1 : 2")
        )
    )
    Card(modifier) {
        Column(Modifier.fillMaxWidth()) {
            Txt(stringResource(R.string.l_vert_groups), scaled(spec.f1))
            Spacer(Modifier.height(m.dp(2f)))
            grp.forEach { unit ->
                Segmented(unit, unit.find {
                    // The side group is matched only by edge side, so one side stays highlighted
                    // even while a wide layout is active. The ratio group is matched by the
                    // current home layout.
                    when (unit.first().opt) {
                        HomeLayout.QUAD -> it.right == model.getEdgeRight()
                        else -> it.opt == model.getHomeLayoutSoft()
                    }
                }) { opt ->
                    CoroutineScope(Dispatchers.Default).launch {
                        // Picking a side stores the edge and also switches the layout to QUAD. A
                        // ratio pick changes only the layout and keeps the stored edge.
                        if (unit.first().opt == HomeLayout.QUAD) {
                            model.setEdgeRight(opt.right)
                            model.setHomeLayoutSoft(HomeLayout.QUAD)
                        } else {
                            model.setHomeLayoutSoft(opt.opt)
                        }
                    }
                }
            }
        }
    }
}
