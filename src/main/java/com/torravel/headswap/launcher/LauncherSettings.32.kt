package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.torravel.headswap.CarLifeState
import com.torravel.headswap.R
import com.torravel.headswap.dex.DexPrefs

@Composable
private fun InfoCard(label: String, value: String, d: SettingsDims, modifier: Modifier) {
    val m = LocalMetrics.current
    val s = m.spec
    Card(modifier) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(horizontal = m.dp(d.padStart)),
            horizontalArrangement = Arrangement.spacedBy(m.dp(s.g)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label keeps its natural width on one line; the weighted value takes the rest.
            Txt(label, s.f2, softWrap = false)
            Txt(
                value,
                s.f2,
                Modifier.weight(1f),
                color = Pal.SEC,
                fontWeight = FontWeight.SemiBold,
                true,
                textAlign = TextAlign.End,
                softWrap = false,
            )
        }
    }
}

/** Резолвнутые строки "Система": HU (имя + CarLife) и канал с разрешением. */
@Composable
private fun systemInfo(): List<Pair<String, String>> {
    // HU: имя (или плейсхолдер с каналом) · CarLife версия, если известна.
    val hu = CarLifeState.huName
        ?: CarLifeState.huChannel?.let { stringResource(R.string.l_s_hu_channel, it) }
    // The CarLife version takes precedence; the stat version is only a fallback.
    val version = CarLifeState.huCarlifeVersion ?: CarLifeState.huStatVersion
    // Without a name or channel this shows "—"; otherwise e.g. "<name> · CarLife <version>", or
    // just the name when no version is known.
    val huText = if (hu != null) (version?.let { "$hu · CarLife $it" } ?: hu) else "—"
    // Канал связи: подключено → USB/Wi-Fi + разрешение · fps; иначе «—».
    val channel = when {
        !CarLifeState.running -> "—"
        CarLifeState.wirelessSession -> "Wi-Fi"
        else -> "USB"
    }
    // A null fixed fps shows the "auto" title instead of a number.
    val fps = DexPrefs(LauncherModel.context).desktopFps.fixed?.toString()
        ?: stringResource(R.string.fps_auto_title)
    val geo = CarLifeState.videoMode
    val resolution = geo?.let { stringResource(R.string.l_s_fps, "${it.outW}×${it.outH}", fps) }
    // Resolution is appended only while running and once a video mode is known, e.g. "USB ·
    // <l_s_fps text>".
    val channelText = if (channel == "—" || resolution == null) channel
        else "$channel · $resolution"
    return listOf(
        stringResource(R.string.l_s_hu) to huText,
        stringResource(R.string.l_s_link) to channelText,
    )
}

@Composable
private fun ActionCard(
    label: String,
    modifier: Modifier,
    onTap: () -> Unit,
    content: @Composable () -> Unit,
) {
    val m = LocalMetrics.current
    val accent = LocalAccent.current
    val rp = rememberPressAnim(500)
    Pressable(
        modifier
            .clip(RoundedCornerShape(m.dp(m.spec.radius)))
            .background(Pal.SURFACE),
        role = label,
        onPress = { rp.play() },
        onTap = onTap,
    ) { pressed ->
        // Моментальное пресс-состояние + плавное затухание акцента
        if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
        // Accent alpha fades from 0.32 at progress 0 to 0.16 at 0.5 and 0 at 1, drawn above the
        // pressed tint.
        Box(Modifier.matchParentSize().background(accent.copy(alpha = (1f - rp.progress) * 0.32f)))
        // Content is drawn last so the overlays never cover it.
        content()
    }
}
