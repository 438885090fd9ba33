package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.torravel.headswap.R
import com.torravel.headswap.carapp.CarAction
import com.torravel.headswap.carapp.CarAppHost
import com.torravel.headswap.carapp.CarRow

// ─────────────────────────── header / rows ───────────────────────────

@Composable private fun Header(title: String, action: CarAction?, look: NavLook, dims: NavDims, modifier: Modifier,
                               extra: @Composable () -> Unit = {}) {
    val m = localMetrics.current
    Row(modifier.fillMaxWidth().padding(horizontal = m.dp(dims.gap)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(16)), verticalAlignment = Alignment.CenterVertically) {
        when {
            // 65538: app-icon action type
            action?.type == 65538 && action.click == null ->
                AppIcon(dims.btn)
            // Any action with a click, or any non-app-icon action, gets a round button. With no
            // click, pressing it goes back through CarAppHost. An empty title falls back to the
            // localized back label.
            action != null -> RoundButton(
                dims.btn,
                action.title.ifEmpty { stringResource(R.string.l_back) },
                remember(action) { { action.click?.send() ?: CarAppHost.back() } }) {
                // The action's own icon unless it is a back action (65539) or a standard icon; otherwise the back chevron.
                if (action.type != 65539 && action.icon != null && action.icon.standard == 0)
                    CarIconView(action.icon, dims.btnIc)
                else SvgIcon(Ico.CHEV_BACK, dims.btnIc, look.fg, strokeWidth = 2.4f)
            }
        }
        // The title takes the remaining width, so extra stays pinned at the end.
        Txt(title, dims.title, Modifier.weight(1f), look.fg, FontWeight.Bold)
        extra()
    }
}

/** A selectable, pressable list row. When [row] carries a toggle, the whole row is a
 *  toggle: tapping flips the (optimistically updated) state and fires the toggle's change callback. */
@Composable private fun RowView(row: CarRow, selected: Boolean, look: NavLook, dims: NavDims, onClick: () -> Unit) {
    val m = localMetrics.current
    val tg = row.toggle
    // Keyed on the title and the reported checked state so an optimistic flip survives recompositions.
    val on = remember(row.title, row.toggle?.checked) { mutableStateOf(row.toggle?.checked == true) }
    // Keyed on row, so the captured toggle stays current. The flipped state is read through on, so
    // it is never a stale value.
    val click: () -> Unit = remember(row, onClick, on) {
        {
            if (tg != null && tg.change != null && tg.enabled) {
                // The flip happens before the callback, so change always gets the new value. The
                // flip is also shown before the host reports back.
                on.value = !on.value
                tg.change(on.value)
            } else row.click?.send() ?: onClick()
        }
    }
    // Rows without secondary texts get a taller minimum, dims.btn * 92 / 90. For example, btn 90
    // gives 92.
    Pressable(
        Modifier.fillMaxWidth()
            .heightIn(min = m.dp(if (row.texts.isEmpty()) dims.btn * 92 / 90 else dims.rowMin))
            .background(if (selected) look.sel else Color.Transparent),
        onClick = click,
    ) { pressed ->
        Row(
            Modifier.fillMaxSize().padding(horizontal = m.dp(dims.gap)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A leading 64dp slot only when the row has an icon or image.
            val left = row.icon ?: row.image
            if (left != null) Box(Modifier.width(64.dp), contentAlignment = Alignment.Center) {
                // The icon takes priority over the image and is drawn as the app icon. image is
                // non-null here because left is non-null and icon is null.
                row.icon?.let { AppIcon(dims.btn) } ?: CarIconView(row.image!!, dims.btnIc)
            }
            Column(Modifier.weight(1f)) {
                Txt(row.title, dims.row, color = look.fg, bold = row.isBrowsable, maxLines = row.maxLines)
                // Secondary texts are merged into one muted line.
                if (row.texts.isNotEmpty()) Txt(row.texts.joinToString(" · "), dims.low, color = look.mute, maxLines = row.maxLines)
            }
            // A toggle replaces the browsable chevron. A row never shows both.
            if (tg != null) Toggle(on.value, tg.enabled, look, m)
            else if (row.isBrowsable) Txt(CHEV_RIGHT, dims.low, color = if (selected) (if (pressed) look.fg else look.mute2) else look.mute2)
        }
    }
}

@Composable private fun Toggle(on: Boolean, enabled: Boolean, look: NavLook, m: LauncherMetrics) {
    val track = if (on) look.accent else look.divider
    Box(
        Modifier.size(m.dp(44), m.dp(24)).clip(RoundedCornerShape(999.dp))
            .background(track.copy(alpha = if (enabled) 1f else 0.45f)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // An 18-unit thumb with 3 padding in a 24-high track leaves a 3-unit margin on every side.
        Box(
            Modifier.padding(horizontal = m.dp(3)).size(m.dp(18)).clip(RoundedCornerShape(999.dp))
                .background(if (enabled) Color.White else Color.White),
        )
    }
}
