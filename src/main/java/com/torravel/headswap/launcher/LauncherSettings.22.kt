package com.torravel.headswap.launcher

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

@Composable
fun StepButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val metrics = LocalMetrics.current
    Pressable(modifier = modifier, onClick = onClick) { pressed ->
        if (pressed) {
            // Drawn before the label box, so the pressed tint sits beneath the text.
            Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        }
        Box(
            Modifier.matchParentSize(),
            contentAlignment = Alignment.Center
        ) {
            Txt(text, metrics.spec.f1, fontWeight = FontWeight.SemiBold, shadow = false)
        }
    }
}

@Composable
private fun AaServerHintCard(dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    Card(modifier) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            contentAlignment = Alignment.CenterStart
        ) {
            Txt(
                stringResource(R.string.l_nav_aa_server_hint),
                dims.sub,
                color = Pal.SEC,
                maxLines = 2,
                shadow = false
            )
        }
    }
}

// Re-checks the permission every two seconds so the UI follows changes made in system settings.
@Composable
private fun hasBackgroundLocation(pkg: String): Boolean {
    val context = LauncherModel.context
    // Starts as true, so callers see the permission as granted until the first check finishes.
    // Keying on pkg restarts the loop when the package changes.
    val granted by produceState(initialValue = true, pkg) {
        while (true) {
            // The package manager query runs on the IO dispatcher, off the main thread.
            value = withContext(Dispatchers.IO) {
                context.packageManager.checkPermission(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                    pkg
                ) == PackageManager.PERMISSION_GRANTED
            }
            // The loop stops only when the producer is cancelled, on leaving composition or on a
            // pkg change. Cancellation takes effect at this delay.
            delay(2_000)
        }
    }
    return granted
}

@Composable
private fun LocationHintCard(pkg: String, dims: SettingsDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val displayed = stringResource(R.string.l_nav_location_hint)
    // Remembered per pkg, so ActionCard gets the same lambda across recompositions.
    val onClick = remember(pkg) { { LauncherActions.openAppSettings(pkg) } }
    ActionCard(displayed, modifier, onClick) {
        Box(
            Modifier
                .fillMaxSize()
                .padding(start = metrics.dp(dims.padStart), end = metrics.dp(dims.padEnd)),
            contentAlignment = Alignment.CenterStart
        ) {
            Txt(displayed, dims.sub, color = Pal.SEC)
        }
    }
}
