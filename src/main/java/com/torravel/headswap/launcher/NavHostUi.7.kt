package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.carapp.CarAction

// Actions with an icon or without a title are drawn as a round button, titled ones as a pill.
@Composable
private fun HeaderAction(action: CarAction, look: NavLook, dims: NavDims) {
    val m = LocalMetrics.current
    if (action.icon != null || action.title.isEmpty()) {
        RoundButton(
            dp = dims.btn,
            title = action.title,
            onClick = remember(action) { { action.click?.send() } },
            bg = look.tile,
            enabled = action.enabled,
        ) {
            // With no icon and an empty title, the button shows no content.
            action.icon?.let { CarIconView(it, tintColor = look.fg, dp = dims.btnIc) }
        }
    } else {
        // Unlike the round button, no enabled flag is passed here, so the click lambda checks it;
        // a disabled pill still reacts to presses but sends nothing.
        Pressable(
            modifier = Modifier
                .height(m.dp(dims.btn))
                .clip(RoundedCornerShape(m.dp(dims.btn / 2)))
                .background(look.tile),
            title = action.title,
            onClick = remember(action) {
                { if (action.enabled) action.click?.send() }
            },
            pressed = { isPressed ->
                if (isPressed) Box(Modifier
                    .matchParentSize()
                    .background(Pal.SURFACE_PRESSED))
                Box(
                    Modifier
                        .fillMaxHeight()
                        .padding(horizontal = m.dp(28)),
                    contentAlignment = Alignment.Center,
                ) {
                    Txt(
                        action.title, sp = dims.rowText, weight = FontWeight.SemiBold,
                        color = look.fg,
                    )
                }
            },
        )
    }
}
