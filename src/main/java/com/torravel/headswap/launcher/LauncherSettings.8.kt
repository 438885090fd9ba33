package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R
import kotlin.math.roundToInt

// ─────────────────────────── LOOK ───────────────────────────

@Composable
private fun ThemeCard(dims: SettingsDims, modifier: Modifier, withSub: Boolean = true) {
    val model = LauncherModel
    LookRow(stringResource(R.string.l_s_theme),
        stringResource(R.string.l_s_theme_sub).takeIf { withSub }, dims, modifier) {
        val theme = model.theme
        Segmented(
            listOf(
                ThemeChoice.DARK to stringResource(R.string.l_s_theme_dark),
                ThemeChoice.LIGHT to stringResource(R.string.l_s_theme_light),
                ThemeChoice.AUTO to stringResource(R.string.l_s_theme_auto),
            ), theme, dims, localMetrics.current.spec.f2, remember { model::chooseTheme })
    }
}

@Composable
private fun RowScope.AnimBatteryCards(dims: SettingsDims, modifier: Modifier) {
    val model = LauncherModel
    // remember keeps one bound reference per card, so the callback stays the same instance across
    // recompositions.
    SwitchCard(stringResource(R.string.l_s_anim), model.animations, dims, modifier, onChange = remember { model::chooseAnimations })
    SwitchCard(stringResource(R.string.l_s_battery), model.showBattery, dims, modifier, onChange = remember { model::chooseShowBattery })
}

@Composable
private fun RowScope.ClockDateCards(dims: SettingsDims, modifier: Modifier) {
    val model = LauncherModel
    SwitchCard(stringResource(R.string.l_s_clock12), model.clock12h, dims, modifier, onChange = remember { model::chooseClock12h })
    // Built by hand rather than as a SwitchCard because it holds a two-option choice.
    Card(modifier) {
        val t = localMetrics.current; val s = t.spec
        Row(
            Modifier.fillMaxSize().padding(start = t.dp(dims.padStart), end = t.dp(dims.padEnd)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(t.dp(s.g)),
        ) {
            // The label takes the leftover width and stays on one line, so the segmented control
            // keeps its own size.
            Txt(stringResource(R.string.l_s_date), s.f2, Modifier.weight(1f), softWrap = false)
            // Date choices use 0.85 of the f2 text size, rounded; for example, f2 = 20 gives 17,
            // leaving room beside the label.
            Segmented(
                listOf(
                    false to stringResource(R.string.l_s_date_dmy),
                    true to stringResource(R.string.l_s_date_mdy),
                ), model.dateMdy, dims, (s.f2 * 0.85f).roundToInt(), remember { model::chooseDateMdy })
        }
    }
}
