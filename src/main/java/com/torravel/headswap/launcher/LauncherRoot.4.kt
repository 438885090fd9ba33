package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

private fun applyPortrait(model: LauncherModel, spec: LauncherSpec) {
    model.portrait = spec.portrait
}

/** Full-width card in the bottom row. */
@Composable
private fun bottomRowCard(metrics: LauncherMetrics, spec: LauncherSpec, cornerRadius: Dp) {
    PhoneCard(
        Modifier.fillMaxWidth().height(metrics.dp(spec.bottomRowH)),
        RoundedCornerShape(cornerRadius),
        taps = false,
    )
}

/** Card the phone's width and the bottom height, with rounded top corners. */
@Composable
private fun phoneCardWide(metrics: LauncherMetrics, spec: LauncherSpec, cornerRadius: Dp) {
    PhoneCard(
        Modifier.width(metrics.dp(spec.phone)).height(metrics.dp(spec.bottomH)),
        RoundedCornerShape(topStart = cornerRadius, topEnd = cornerRadius),
    )
}

/** Shows the screen for the current [Area]. */
@Composable
private fun AreaContent() {
    when (val area = LauncherModel.area) {
        Area.Home -> HomeScreen()
        Area.AllApps -> AllAppsScreen()
        Area.Picker -> PickerScreen()
        Area.Settings -> LauncherSettingsScreen()
        Area.Calls -> CallsScreen()
        Area.Players -> PlayersScreen()
        // Navigator and every Area.App instance share one backdrop; App is matched with is because
        // it has instances rather than being a single object.
        Area.Navigator, is Area.App -> EmbedAreaBackdrop()
    }
}
