package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Нижняя панель.
 *
 * Вариант glass=true: стеклянная полоса на всю ширину (glassBottom), кнопки
 *  разнесены по краям, тонкий градиентный разделитель и NavLens.
 *
 * Вариант glass=false: блок кнопок со скруглёнными верхними углами на фоне
 *  SURFACE и NavBlock справа с той же формой.
 */
@Composable
private fun BottomRail(glass: Boolean) {
    val m = LocalMetrics.current
    val s = m.spec

    if (glass) {
        // glassBottom gets a float ratio (s.t / 96f), unlike the divider's integer one, so it can
        // be fractional.
        Row(
            Modifier.fillMaxWidth().height(m.dp(s.bottomRailH))
                .glassBottom(s.t / 96f).padding(horizontal = m.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            RailBackButton()                                                  // div#back
            RailLogoButton(wide = true)                                       // img.rail__brand
            RailGearButton()                                                  // #set
            CardViewButton(s.rb, s.ric, Color.Transparent, Pal.SEC2)         // div#book → #lib
            VolumeGroup()
            // Divider width uses integer division clamped to at least 1, so it never vanishes:
            // t=48 gives 0, drawn as 1; t=192 gives 2. Height is three quarters of rb, so rb=40
            // gives 30.
            Box(
                Modifier.width(m.dp(maxOf(1, s.t / 96)))
                    .height(m.dp(s.rb * 3 / 4))
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.White.copy(0.4f), Color.Transparent),
                        ),
                    ),
            )
            NavLens(Modifier)
        }
    } else {
        // Only the top corners are rounded. The same shape goes to NavBlock so both blocks match.
        val shape = RoundedCornerShape(topStart = m.dp(s.radius), topEnd = m.dp(s.radius))
        Row(
            Modifier.fillMaxWidth().height(m.dp(s.bottomRailH))
                .padding(horizontal = m.dp(s.g)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this block the width left after NavBlock's fixed s.rail width and
            // one s.g gap.
            Row(
                Modifier.weight(1f).fillMaxHeight()
                    .clip(shape)
                    .background(Pal.SURFACE),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceAround,
            ) {
                RailBackButton()   // div#back
                RailLogoButton()   // div.rail__brand
                RailGearButton()  // #set
                CardViewButton(s.rb, s.ric, Color.Transparent, Pal.SEC2)
                VolumeGroup()
            }
            NavBlock(Modifier.width(m.dp(s.rail)).fillMaxHeight(), shape)
        }
    }
}
