package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R

/**
 * Settings card for the wallpaper: a title, a subtitle that depends on whether glass is active,
 * and Choose/Change plus an optional Clear button. Portrait stacks the text above centered
 * buttons; otherwise they share one row.
 */
@Composable
private fun WallpaperCard(d: SettingsDims, glassActive: Boolean, modifier: Modifier, portrait: Boolean = false) {
    val metrics = LocalMetrics.current
    val s = metrics.spec
    val ctx = LocalContext.current
    // Re-checked whenever the wallpaper version changes
    val exists = remember(LauncherModel.wallpaperVer) { WallpaperImport.file(ctx).exists() }
    // Takes the modifier from the caller so each layout sizes the text block its own way.
    val content: @Composable (Modifier) -> Unit = { mod ->
        Column(verticalArrangement = Arrangement.spacedBy(metrics.dp(4)), modifier = mod) {
            Txt(stringResource(R.string.l_s_wallpaper), s.f2, shadow = false)
            val subtitleRes = if (glassActive) R.string.l_s_wallpaper_sub_glass else R.string.l_s_wallpaper_sub_solid
            Txt(
                stringResource(subtitleRes), d.sub, color = if (glassActive) Pal.SEC else LocalAccent.current,
                lines = 3, shadow = false
            )
        }
    }
    Card(modifier) {
        if (portrait) {
            Column(verticalArrangement = Arrangement.spacedBy(d.row, Alignment.CenterVertically), horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(d.rowPad)) {
                content(Modifier.fillMaxWidth())
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(metrics.dp(8), Alignment.CenterHorizontally), verticalAlignment = Alignment.CenterVertically) {
                    Btn(stringResource(if (exists) R.string.l_s_wallpaper_change else R.string.l_s_wallpaper_choose), d.btn, color = Pal.ACC) {
                        LauncherModel.chooseWallpaper(launchPicker = true)
                    }
                    // exists is only re-read when wallpaperVer changes, so Clear appears or
                    // disappears only after that version moves.
                    if (exists) {
                        Btn(stringResource(R.string.l_s_wallpaper_clear), d.btn, color = Pal.HERO) {
                            LauncherModel.chooseWallpaper(clear = true)
                        }
                    }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().padding(d.rowPad)) {
                // weight(1f) gives the text all width left over after the buttons, keeping the
                // buttons at their natural size at the row's end.
                content(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(metrics.dp(8)), verticalAlignment = Alignment.CenterVertically) {
                    Btn(stringResource(if (exists) R.string.l_s_wallpaper_change else R.string.l_s_wallpaper_choose), d.btn, color = Pal.ACC) {
                        LauncherModel.chooseWallpaper(launchPicker = true)
                    }
                    if (exists) {
                        Btn(stringResource(R.string.l_s_wallpaper_clear), d.btn, color = Pal.HERO) {
                            LauncherModel.chooseWallpaper(clear = true)
                        }
                    }
                }
            }
        }
    }
}
