package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.torravel.headswap.R
import kotlin.math.roundToInt

/**
 * Track of the dim slider, running from light on the left to dark on the right.
 */
private val WALLPAPER_DIM_TRACK = Brush.horizontalGradient(listOf(Color(0xFFDADADA), Color(0xFF0C0C0C)))

// The body of the selected settings page, laid out for portrait or landscape.
@Composable
private fun SettingsPageContent(
    page: SettingsPage, spec: LauncherSpec, dims: SettingsDims,
    metrics: LauncherMetrics, width: Int, spacing: Int, model: LauncherModel, height: Int, cols: Int,
) {
    when (page) {
        SettingsPage.LOOK -> if (spec.portrait) {
            // Each card takes one cell in order from 0 to 5. Cells 4 and 5 each hold two cards
            // that split the width equally.
            ThemeCard(dims, cell(metrics, width, spacing, cols, 0).fillMaxWidth())
            RailStyleCard(dims, cell(metrics, width, spacing, cols, 1).fillMaxWidth())
            Placed(metrics, width, spacing, cols, 2) { ColorsLinkCard(dims, Modifier) }
            RailSizeCard(dims, cell(metrics, width, spacing, cols, 3).fillMaxWidth())
            Row(
                cell(metrics, width, spacing, cols, 4).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) { AnimBatteryCards(this, dims, Modifier.weight(1f).fillMaxHeight()) }
            Row(
                cell(metrics, width, spacing, cols, 5).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) { ClockDateCards(this, dims, Modifier.weight(1f).fillMaxHeight()) }
        } else {
            // six equal rows; the cards get their sub lines only when a row is tall enough
            val rowH = (width - 5 * spacing) / 6
            val lookDims = SettingsDims(spec, rowH)
            // The sub lines fit only if the row holds both text lines at 1.25 line height, plus 4
            // and twice the vertical padding. With f2 = 20, sub = 14 and padV = 8: (34 * 1.25) =
            // 42.5 rounds to 43, and 43 + 4 + 16 = 63.
            val roomy = rowH >= ((spec.f2 + lookDims.sub) * 1.25).roundToInt() + 4 + lookDims.padV * 2
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                horizontalAlignment = Alignment.Start,
            ) {
                val slot = Modifier.fillMaxWidth().weight(1f)
                ThemeCard(lookDims, slot, roomy)
                ColorsLinkCard(lookDims, slot, roomy)
                RailSizeCard(lookDims, slot)
                RailStyleCard(lookDims, slot)
                Row(
                    slot, horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    verticalAlignment = Alignment.Top,
                ) { AnimBatteryCards(this, lookDims, Modifier.weight(1f).fillMaxHeight()) }
                Row(
                    slot, horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    verticalAlignment = Alignment.Top,
                ) { ClockDateCards(this, lookDims, Modifier.weight(1f).fillMaxHeight()) }
            }
        }

        SettingsPage.COLORS -> {
            if (spec.portrait) {
                // The weights add up to 11 across five cards with four gaps, so this is the size
                // of one weight unit. Width 1000 with spacing 12 gives (1000 - 48) / 11 = 86.
                val rowHeight = SettingsDims(spec, (width - 4 * spacing) / 11)
                // The sliders read whichever set, day or night, is being edited, and each setter
                // is passed that same set.
                val hsl = if (model.colorsEditDay) model.dayColors else model.nightColors
                val editDay = model.colorsEditDay
                val railGlass = model.railStyle == RailStyle.GLASS
                Column(
                    Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 1:3:4:2:1 weights
                    val stretch = Modifier.fillMaxWidth()
                    ColorsModeCard(rowHeight, stretch.weight(1f))           // day/night row
                    SlidersCard(rowHeight, stretch.weight(3f)) { rowMod ->
                        ColorSliderRow(
                            stringResource(R.string.l_s_colors_accent), hsl.accentHue, 400, rowHeight, rowMod,
                            hueTrack(editDay, true),
                        ) { model.setAccentHue(hsl, it) }
                        ColorSliderRow(
                            stringResource(R.string.l_s_colors_bg_hue), hsl.bgHue, 400, rowHeight, rowMod,
                            hueTrack(editDay, false),
                        ) { model.setBgHue(hsl, it) }
                        ColorSliderRow(
                            stringResource(R.string.l_s_colors_bg_sat), hsl.bgSat, 100, rowHeight, rowMod,
                            satTrack(editDay, hsl.bgHue),
                        ) { model.setBgSat(hsl, it) }
                    }
                    WallpaperCard(rowHeight, railGlass, stretch.weight(4f), true)
                    // blur and dim only apply to the glass rail; dimmed otherwise
                    SlidersCard(rowHeight, stretch.weight(2f).alpha(if (railGlass) 1f else 0.38f)) { rowMod ->
                        ColorSliderRow(
                            stringResource(R.string.l_s_wallpaper_blur), model.wallpaperBlur, 100, rowHeight, rowMod,
                            WALLPAPER_BLUR_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(blur = it) },
                        )
                        ColorSliderRow(
                            stringResource(R.string.l_s_wallpaper_dim), model.wallpaperDim, 100, rowHeight, rowMod,
                            WALLPAPER_DIM_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(dim = it) },
                        )
                    }
                    PresetsCard(rowHeight, stretch.weight(1f), false)
                }
            } else {
                // landscape: the wallpaper row takes twice the weight of the others
                val dims = SettingsDims(spec, (width - 4 * spacing) / 6)
                val hsl = if (model.colorsEditDay) model.dayColors else model.nightColors
                val editDay = model.colorsEditDay
                val railGlass = model.railStyle == RailStyle.GLASS
                // 0.38 is the Material disabled-content alpha; it fades the blur and dim row when
                // the rail is not glass.
                val disabledAlpha = if (railGlass) 1f else 0.38f
                Column(
                    Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                    horizontalAlignment = Alignment.Start,
                ) {
                    val row = Modifier.fillMaxWidth()
                    ColorsModeCard(dims, row.weight(1f))                  // day/night row
                    Row(
                        row.weight(1f), horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val sliderMod = Modifier.weight(1f).fillMaxHeight()
                        CompactSliderCard(
                            stringResource(R.string.l_s_colors_accent), hsl.accentHue, 400, dims, sliderMod,
                            hueTrack(editDay, true),
                        ) { model.setAccentHue(hsl, it) }
                        CompactSliderCard(
                            stringResource(R.string.l_s_colors_bg_hue), hsl.bgHue, 400, dims, sliderMod,
                            hueTrack(editDay, false),
                        ) { model.setBgHue(hsl, it) }
                        CompactSliderCard(
                            stringResource(R.string.l_s_colors_bg_sat), hsl.bgSat, 100, dims, sliderMod,
                            satTrack(editDay, hsl.bgHue),
                        ) { model.setBgSat(hsl, it) }
                    }
                    WallpaperCard(dims, railGlass, row.weight(2f))
                    Row(
                        row.weight(1f).alpha(disabledAlpha),
                        horizontalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                        verticalAlignment = Alignment.Top,
                    ) {
                        val sliderMod = Modifier.weight(1f).fillMaxHeight()
                        CompactSliderCard(
                            stringResource(R.string.l_s_wallpaper_blur), model.wallpaperBlur, 100, dims, sliderMod,
                            WALLPAPER_BLUR_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(blur = it) },
                        )
                        CompactSliderCard(
                            stringResource(R.string.l_s_wallpaper_dim), model.wallpaperDim, 100, dims, sliderMod,
                            WALLPAPER_DIM_TRACK, railGlass, { model.saveWallpaper() }, { model.editWallpaper(dim = it) },
                        )
                    }
                    PresetsCard(dims, row.weight(1f), true)
                }
            }
        }

        // Navigator page: navigator tiles, then the hints switch, the location hint or map
        // scale card, the restart card and, for Google Maps with hints on, the server hint.
        SettingsPage.NAVIGATOR -> {
            // The tiles start at cell 0 and are given a span of 2, which is why the hints switch
            // sits at cell 2.
            NavigatorTiles(dims, height, cell(metrics, width, spacing, cols, 0, 2).fillMaxWidth())
            val pick = model.navigatorPkg
            if (pick != null) {
                val hasNavHints = model.navHints(pick)
                val aa = pick == "com.google.android.apps.maps"
                val note = stringResource(
                    when {
                        // The hints state is tested first and Google Maps before needsPlus, so
                        // Google Maps always gets its own text whatever needsPlus returns.
                        hasNavHints && aa -> R.string.l_nav_hints_on_aa
                        hasNavHints && NavigatorPick.needsPlus(pick) -> R.string.l_nav_hints_on_plus
                        hasNavHints -> R.string.l_nav_hints_on
                        aa -> R.string.l_nav_hints_off_aa
                        NavigatorPick.needsPlus(pick) -> R.string.l_nav_hints_off_plus
                        else -> R.string.l_nav_hints_off
                    },
                )
                // show the note only when the card is tall enough for it
                val roomy = height >= ((spec.f2 + dims.sub) * 1.25).roundToInt() + 4 + dims.padV * 2
                val noHints = NavigatorPick.noHints(pick)
                if (!noHints) {
                    SwitchCard(
                        stringResource(R.string.l_nav_hints), hasNavHints, dims,
                        cell(metrics, width, spacing, cols, 2).fillMaxWidth(),
                        if (roomy) note else null,
                    ) { model.chooseNavHints(pick, it) }
                }
                // Without the hints switch, cell 2 stays free, so the next card moves up into it.
                var idx = if (noHints) 2 else 3
                val carHost = EmbedHost.nav.carHost
                val carWarn = carHost && hasNavHints && !aa && !noHints && !hasBackgroundLocation(pick)
                if (carWarn) {
                    Placed(metrics, width, spacing, cols, idx) { LocationHintCard(pick, dims, Modifier) }
                    idx++
                } else if (carHost || !hasNavHints || !aa) {
                    MapScaleCard(pick, dims, cell(metrics, width, spacing, cols, idx).fillMaxWidth())
                    idx++
                }
                // The post-increment leaves idx at the next free cell for the server hint.
                Placed(metrics, width, spacing, cols, idx++) { RestartNavCard(dims, Modifier) }
                if (hasNavHints && aa) AaServerHintCard(dims, cell(metrics, width, spacing, cols, idx).fillMaxWidth())
            }
        }

        // Music page: player choice for the main and the second slot, plus the autoplay switch.
        SettingsPage.MUSIC -> {
            // The list starts empty and is filled when onlinePlayersList() returns, so the first
            // frames build the options without it.
            val found by produceState(emptyList<String>()) { value = model.onlinePlayersList() }
            val playerOptions = PlayerChip.allPlayers(found, model.installedPackages, model.onlinePlayers)
            // A saved player no longer among the options falls back to the first option, or null
            // when there are none.
            val slot1 = model.localPlayer?.takeIf { it in playerOptions } ?: playerOptions.firstOrNull()
            // Every option here is an App, so the hard cast in the callback cannot meet Last.
            PlayersCard(
                stringResource(R.string.l_s_slot1), playerOptions.map { PlayerOpt.App(it) },
                slot1?.let { PlayerOpt.App(it) }, dims,
                cell(metrics, width, spacing, cols, 0).fillMaxWidth(),
            ) { model.chooseLocalPlayer((it as PlayerOpt.App).pkg) }
            val slot2Pool = PlayerChip.secondSlotPlayers(playerOptions, model.onlinePlayers)
            // Last heads the list and is the choice whenever the saved player is not in the pool.
            // Picking it passes null to chooseOnlinePlayer.
            PlayersCard(
                stringResource(R.string.l_s_slot2),
                listOf(PlayerOpt.Last) + slot2Pool.map { PlayerOpt.App(it) },
                model.onlinePlayer?.takeIf { it in slot2Pool }?.let { PlayerOpt.App(it) } ?: PlayerOpt.Last,
                dims, cell(metrics, width, spacing, cols, 1).fillMaxWidth(),
            ) { model.chooseOnlinePlayer((it as? PlayerOpt.App)?.pkg) }
            SwitchCard(
                stringResource(R.string.l_s_autoplay), model.autoplay, dims,
                cell(metrics, width, spacing, cols, 2).fillMaxWidth(),
            ) { model.chooseAutoplay(it) }
        }

        SettingsPage.HOME -> if (spec.portrait) {
            // fixed (non-weighted) cell heights
            Column(
                Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                horizontalAlignment = Alignment.Start,
            ) {
                // The layout card takes the span starting at cell 0 (span argument 4) and the
                // layers card the span starting at cell 4 (span argument 3). LayersCard also gets
                // that height in its own units before dp conversion.
                PortraitLayoutCard(dims, Modifier.fillMaxWidth().height(metrics.dp(cellH(width, spacing, cols, 0, 4))))
                LayersCard(
                    cellH(width, spacing, cols, 4, 3),
                    Modifier.fillMaxWidth().height(metrics.dp(cellH(width, spacing, cols, 4, 3))),
                )
            }
        } else {
            // Both heights are scaled by 0.87. A width of 500 gives 435; a cell height of 200 with
            // spacing 10 gives (400 + 10) * 0.87 = 356.7, which rounds to 357.
            val mapHeight = (width * 0.87).roundToInt()
            val layersHeight = ((height * 2 + spacing) * 0.87).roundToInt()
            // the scroll position is kept in the model
            val homeScroll = rememberScrollState(model.settingsHomeScroll)
            // Keyed on the offset, the effect reruns after every scroll step, so the model holds
            // the latest position. rememberScrollState reads it only on first composition.
            LaunchedEffect(homeScroll.value) { model.saveHomeScroll(homeScroll) }
            Column(
                Modifier.fillMaxSize().verticalScroll(homeScroll), verticalArrangement = Arrangement.spacedBy(metrics.dp(spacing)),
                horizontalAlignment = Alignment.Start,
            ) {
                MapSideCard(dims, Modifier.fillMaxWidth().height(metrics.dp(mapHeight)))
                LayersCard(layersHeight, Modifier.fillMaxWidth().height(metrics.dp(layersHeight)))
            }
        }

        // System tab: info cards first, then notifications, call privacy, the voice-only
        // assistant and the About link.
        SettingsPage.SYSTEM -> {
            var idx = 0
            // idx counts the info cards, so the switches continue from the cell after the last
            // one.
            systemInfo().forEachIndexed { i, (title, value) ->
                InfoCard(title, value, dims, cell(metrics, width, spacing, cols, i).fillMaxWidth())
                idx++
            }
            // notifications switch: full width in portrait, paired with call privacy in landscape
            val notif = @Composable { mod: Modifier ->
                SwitchCard(
                    stringResource(R.string.l_s_notifications), model.notifications, dims, mod,
                ) { model.chooseNotifications(it) }
            }
            // Portrait uses three cells for notifications, the assistant and call privacy;
            // landscape uses two, because call privacy shares the notifications cell.
            if (spec.portrait) notif(cell(metrics, width, spacing, cols, idx++).fillMaxWidth())
            else Row(
                cell(metrics, width, spacing, cols, idx++).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.gap)),
                verticalAlignment = Alignment.Top,
            ) {
                notif(Modifier.weight(1f).fillMaxHeight())
                SwitchCard(
                    stringResource(R.string.l_s_hide_caller), model.hideCaller, dims,
                    Modifier.weight(1f).fillMaxHeight(),
                ) { model.chooseHideCaller(it) }
            }
            // Alice voice-only assistant: its own row in both orientations
            SwitchCard(
                stringResource(R.string.l_s_alice_voice), model.aliceVoiceOnly, dims,
                cell(metrics, width, spacing, cols, idx++).fillMaxWidth(),
                stringResource(if (model.aliceVoiceOnly) R.string.l_s_alice_voice_on else R.string.l_s_alice_voice_off),
            ) { model.chooseAliceVoiceOnly(it) }
            // portrait: call privacy takes its own full-width row with an explanation line
            if (spec.portrait) {
                // Only this portrait card carries the explanation line; the landscape card has no
                // room for it.
                SwitchCard(
                    stringResource(R.string.l_s_hide_caller), model.hideCaller, dims,
                    cell(metrics, width, spacing, cols, idx++).fillMaxWidth(),
                    stringResource(R.string.l_s_hide_caller_sub),
                ) { model.chooseHideCaller(it) }
            }
            // last: link card to the About page
            Placed(metrics, width, spacing, cols, idx) { AboutLinkCard(dims, Modifier) }
        }

        // The About page is sized from the cell height only.
        SettingsPage.ABOUT -> AboutPanel(dims, height)
    }
}
