package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.torravel.headswap.R

private const val HOME_SHRINK = 0.87
private const val LOCATION_RECHECK_MS = 2000L
private const val WALLPAPER_OFF_ALPHA = 0.38f

// Navigation app package -> label resource.
private val NAV_LABELS = mapOf(
    "ru.yandex.yandexnavi" to R.string.l_nav_yandex_navi,
    "ru.dublgis.dgismobile" to R.string.l_nav_2gis,
    "ru.yandex.yandexmaps" to R.string.l_nav_yandex_maps,
    "com.google.android.apps.maps" to R.string.l_nav_google_maps,
    "com.waze" to R.string.l_nav_waze,
    "com.autonavi.minimap" to R.string.l_nav_amap,
    "com.autonavi.amapauto" to R.string.l_nav_amap_auto,
)

private val WALLPAPER_BLUR_TRACK = Brush.horizontalGradient(listOf(Color(0xFFF2F2F2), Color(0xFF5E636B)))
private val WALLPAPER_DIM_TRACK = Brush.horizontalGradient(listOf(Color(0xFFDADADA), Color(0xFF0C0C0C)))

@Composable
fun LauncherSettingsScreen() {
    val m = LocalMetrics.current
    val s = m.spec
    val model = LauncherModel

    Column(
        Modifier.fillMaxSize().padding(m.dp(s.g), m.dp(s.g8), m.dp(s.padEnd), m.dp(s.padBottom)),
        verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
    ) {
        StatusBar(stringResource(R.string.l_settings), false)

        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // Grid rows: 7 in portrait, 5 in landscape; in portrait a row's height and gap are taken off the top.
            val gap8 = s.g8
            // The grid is sized from the height left after that portrait deduction, so every row
            // position and height below depends on it.
            val avH = constraints.maxHeight - if (s.portrait) s.t + gap8 else 0
            val cols = if (s.portrait) 7 else 5
            // The height of one grid row, taken from row 0. Below, a call such as cellH(row, span)
            // resolves to the local function, while a plain cellH means this value.
            val cellH = SettingsGrid.bottom(0, avH, gap8, cols) - SettingsGrid.top(0, avH, gap8, cols)
            val dims = SettingsDims(s, cellH)
            // ABOUT and COLORS get no tile of their own. A tile's grid row is its index in this
            // filtered list, so reordering SettingsPage entries moves the tiles.
            val pages = SettingsPage.entries.filter { it != SettingsPage.ABOUT && it != SettingsPage.COLORS }
            // Read once for the content switch below; isSelected reads model.settingsPage itself
            // each time it is called.
            val page = model.settingsPage

            // Height in px of `span` grid rows starting at `row`.
            fun cellH(row: Int, span: Int = 1): Int =
                SettingsGrid.bottom(row + span - 1, avH, gap8, cols) - SettingsGrid.top(row, avH, gap8, cols)

            // The offset is measured from the top of this area, so children stacked in one Box
            // land in separate rows instead of overlapping at the top.
            fun cell(row: Int, span: Int = 1): Modifier =
                Modifier.offset(y = m.dp(SettingsGrid.top(row, avH, gap8, cols)))
                    .height(m.dp(cellH(row, span)))

            @Composable
            fun Placed(row: Int, content: @Composable () -> Unit) {
                // With propagateMinConstraints the cell's fixed height and full width become the
                // content's minimum, so a tile fills its cell rather than wrapping its content.
                Box(cell(row).fillMaxWidth(), propagateMinConstraints = true) {
                    content()
                }
            }

            // ABOUT is shown under SYSTEM and COLORS under LOOK.
            fun isSelected(target: SettingsPage) =
                model.settingsPage == target ||
                    (target == SettingsPage.SYSTEM && model.settingsPage == SettingsPage.ABOUT) ||
                    (target == SettingsPage.LOOK && model.settingsPage == SettingsPage.COLORS)

            SettingsFrame(
                s.portrait,
                {
                    // Entries on a large black backdrop; no border on the container.
                    Column(
                        Modifier.fillMaxSize()
                            .background(m.mono(MonoRole.BLACK_HIGH), RoundedCornerShape(m.dp(s.big)))
                            .padding(horizontal = m.dp(s.pad), vertical = m.dp(gap8)),
                        verticalArrangement = Arrangement.spacedBy(m.dp(gap8)),
                    ) {
                        PillButton(stringResource(R.string.l_wallpaper), m.mono(MonoRole.WHITE_MED), rightIcon = painterResource(R.drawable.chevron_right)) {
                            model.select(LauncherModel.Scr.WALLPAPER)
                        }
                        PillButton(stringResource(R.string.l_nav), m.mono(MonoRole.WHITE_MED), rightIcon = painterResource(R.drawable.chevron_right)) {
                            model.select(LauncherModel.Scr.NAVIGATION)
                        }
                    }
                },
                {
                    Box(Modifier.fillMaxSize()) {
                        pages.forEachIndexed { i, st ->
                            Placed(i) {
                                // Highlights the parent tile while one of its sub-pages, ABOUT or
                                // COLORS, is open.
                                NavTile(stringResource(st.nameRes), st.icon, m.mono(MonoRole.WHITE_MED), selected = isSelected(st)) { model.selectSettings(st) }
                            }
                        }
                    }
                },
                {
                    when (page) {
                        // These sub-pages draw nothing in this pane.
                        SettingsPage.ABOUT, SettingsPage.COLORS -> {}
                        SettingsPage.PHONE -> {
                            SettingsCard(dims, SID_PHONE, 0, 0, 4, width = 2) {
                                // The RadioButton role sits on the column that holds both choices
                                // below.
                                Column(
                                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())
                                        .semantics { role = Role.RadioButton },
                                    verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
                                ) {
                                    settingPhoneChoice(m, s.odSize, s.t, isPhone = true)
                                    settingPhoneChoice(m, s.odSize, s.t, isPhone = false)
                                }
                            }
                            // Positions written as cols - 1 or cols - 2 count back from the grid's
                            // last position, so these cards move with the 7/5 switch.
                            SettingsCard(dims, SID_SHIFT, cols - 1, 0, 4, width = 2) {
                                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                                    BlackSwitch(Ui.readBool(m.ctx, Ui.KEY_CALL_SHIFT, false)) { Ui.writeCallShift(m.ctx, it) }
                                }
                            }
                            SettingsCard(dims, SID_POPUP, 0, 4, 2, width = 2) {
                                Column(
                                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
                                ) { popupChoice(m) }
                            }
                        }
                        // Sleep, Display days and Keep screen on on top; Turn screen off below, full width.
                        SettingsPage.WAKEUP -> {
                            SettingsCard(dims, SID_SLEEP, 0, 0, 2, width = 2) {
                                SubTabSleepRows(model, m)
                            }
                            SettingsCard(dims, SID_DISPLAY_DAYS, cols - 2, 0, 1) {
                                Text(
                                    "Display days",
                                    color = m.mono(MonoRole.BLACK_HIGH), fontFamily = MontserratFont,
                                    fontWeight = FontWeight.Bold, fontSize = m.sp(s.t),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                            }
                            SettingsCard(dims, SID_KEEP_AWAKE, cols - 1, 0, 1) {
                                Column(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.SpaceBetween) {
                                    Text(
                                        "Keep screen on", Modifier.semantics { role = Role.Switch },
                                        color = m.mono(MonoRole.BLACK_HIGH), fontFamily = MontserratFont,
                                        fontWeight = FontWeight.Bold, fontSize = m.sp(s.t),
                                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    )
                                    // Unlike the other flags on this page, which default to false,
                                    // this one defaults to on when nothing is stored.
                                    val keepOn = Ui.readBool(m.ctx, Ui.KEY_KEEP_SCREEN_ON, true)
                                    // The on/off state is described on this wrapper because the
                                    // Switch role is set on the label Text above.
                                    Box(Modifier.semantics { stateDescription = if (keepOn) "On" else "Off" }) {
                                        BlackSwitch(keepOn) { Ui.writeKeepScreenOn(m.ctx, it) }
                                    }
                                }
                            }
                            // Spans the whole grid width, under the two half-height cards.
                            SettingsCard(dims, SID_OFF, 0, 2, 2, width = cols) {
                                OffScreenChooser(m)
                            }
                        }
                        // System, Time and Meteo on top; About below, full width.
                        SettingsPage.SYSTEM -> {
                            SettingsCard(dims, SID_SYS, 0, 0, 2, width = 2) {
                                Column(
                                    Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()),
                                    verticalArrangement = Arrangement.spacedBy(m.dp(s.g8)),
                                ) {
                                    AccentCard("Watch")
                                    AccentCard("Widgets")
                                    AccentCard("Layouts")
                                    AccentCard("Auto dark mode")
                                    AccentCard("Change system launcher", color = m.mono(MonoRole.BLACK_HIGH)) {
                                        m.ctx.openLauncherSettings()
                                    }
                                }
                            }
                            // Read once here and passed to the switch. 24 h is read inline
                            // instead, and defaults to on as well.
                            val showSecs = Ui.readBool(m.ctx, Ui.KEY_TIME_SECONDS, true)
                            SettingsCard(dims, SID_TIME_SECONDS, cols - 2, 0, 1) {
                                Column(
                                    Modifier.weight(1f).fillMaxWidth(),
                                    verticalArrangement = Arrangement.Center,
                                ) {
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            SettingsLabel("24 h")
                                        }
                                        BlackSwitch(Ui.readBool(m.ctx, Ui.KEY_TIME24H, true)) { Ui.writeTime24(m.ctx, it) }
                                    }
                                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            SettingsLabel("Seconds")
                                        }
                                        BlackSwitch(showSecs) { Ui.writeTimeSeconds(m.ctx, it) }
                                    }
                                }
                            }
                            SettingsCard(dims, SID_METEO, cols - 1, 0, 1) {
                                Column(Modifier.weight(1f).fillMaxWidth()) {
                                    SettingsToggleRow("Meteo", Ui.readBool(m.ctx, Ui.KEY_SHOW_METEO, false)) { Ui.writeShowMeteo(m.ctx, it) }
                                }
                            }
                            // The About content appears here, under SYSTEM, rather than on a page
                            // of its own.
                            SettingsCard(dims, SID_ABOUT, 0, 2, 2, width = cols) {
                                m.ThemeCold {
                                    AboutConsole(m.ctx)
                                }
                            }
                        }
                        SettingsPage.HOME -> {}
                        SettingsPage.BATTERY -> {}
                        SettingsPage.NETWORK -> {}
                        SettingsPage.APPINFO -> {}
                        SettingsPage.LOOK -> {
                            // Held in remembered state so the toggle and the backdrop update as
                            // soon as the switch changes. The stored flag is read only once, when
                            // LOOK enters composition.
                            var wallOn by remember { mutableStateOf(Ui.readBool(m.ctx, Ui.KEY_WALLPAPER_ON, true)) }
                            // Placed before the cards, so it is laid out first.
                            if (wallOn) WallpaperBackdrop(m, m.ctx)
                            // Rainbow is on exactly when the stored mono colour is 0.
                            var rainbow by remember { mutableStateOf(Ui.readMonoColor(m.ctx) == 0) }
                            SettingsCard(dims, SID_THEME, cols - 2, 0, 1) {
                                SettingsToggleRow("Wallpaper", wallOn) { wallOn = it; Ui.writeWallpaperOn(m.ctx, it) }
                            }
                            SettingsCard(dims, SID_RAINBOW, cols - 1, 0, 1) {
                                // The colour is written first and LauncherTheme.invalidate() runs
                                // after it, so the theme change comes after the new value is
                                // stored. Turning Rainbow off stores 1.
                                SettingsToggleRow("Rainbow", rainbow) { rainbow = it; Ui.writeMonoColor(m.ctx, if (it) 0 else 1); LauncherTheme.invalidate() }
                            }
                        }
                        SettingsPage.HAPTIC -> {}
                        SettingsPage.DEBUG -> {}
                        SettingsPage.GAP -> {}
                        else -> {}
                    }
                },
            )
        }
    }
}
