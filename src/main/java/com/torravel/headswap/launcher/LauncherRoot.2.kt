package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalLayoutDirection
import com.torravel.headswap.CarLifeState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val NAV_MASS_SHIFT = 0.069583334f

/**
 * Root composable of the launcher: starts its background effects and lays out the knob-touch area.
 */
@Composable
fun LauncherRoot(connected: Boolean) {
    val density       = LocalDensity.current
    val model         = LauncherModel
    val layoutDir     = LocalLayoutDirection.current

    LaunchedEffect(Unit) {
        while (true) {
            // The fetch runs on Dispatchers.Default so it stays off the main thread; the result is
            // stored after withContext returns, back in the effect's own context.
            val result = withContext(Dispatchers.Default) { fetchStatus(model) }
            model.status = result
            model.huTheme = CarLifeState.huTheme
            delay(1_000L)
        }
    }

    // This loop is separate from the status loop, so a slow fetch never delays the tick.
    LaunchedEffect(Unit) {
        while (true) {
            PhoneController.tick(model.context)
            delay(1_000L)
        }
    }

    // Start playback shortly after the connection comes up.
    LaunchedEffect(connected) {
        // A change of connected cancels this effect, so if the link drops within two seconds,
        // autoplay never runs.
        if (connected) {
            delay(2_000L)
            LauncherActions.autoplay()
        }
    }

    // Hand the current focus manager to the knob; re-runs when the focus manager changes.
    val focusManager = LocalFocusManager.current
    DisposableEffect(focusManager) {
        LauncherKnob.attach(focusManager)
        // detach receives the same instance that attach was given.
        onDispose { LauncherKnob.detach(focusManager) }
    }

    BoxWithConstraints(modifier = Modifier.fillMaxSize().knobTouchReset()) {
        LauncherRootContent(model, density, layoutDir, connected)
    }
}
