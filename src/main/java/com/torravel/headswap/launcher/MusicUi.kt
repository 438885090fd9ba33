/*
 * Keeps the home music card and the player list in step with the shared `LauncherModel` and
 * `MusicController`. `MusicCard` composes `MusicPolling`, which starts a loop for as long as the
 * card stays composed. Each second, the loop collects the packages in the player chip slots and
 * passes them to `refreshMusic`. The card then reads `MusicController.state` to choose its title,
 * cover, progress bar and play or pause icon. `PlayersScreen` merges the players that
 * `loadPlayers` finds with the installed and online ones. A tap on a row hands that package to
 * `LauncherActions.choosePlayer`.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import kotlinx.coroutines.delay

/** Keeps [MusicController.state] fresh while composed: the chosen player, or a playing one of the chip. */
@Composable
fun MusicPolling() {
    val ctx = LocalContext.current
    // Keyed on `Unit`, the effect starts once each time it enters composition and is cancelled
    // when it leaves, so the endless loop ends at the `delay` suspension point.
    LaunchedEffect(Unit) {
        val model = LauncherModel
        // A player started without a session that never shows one gets its app opened.
        MusicController.launchApp = { LauncherActions.openPlayerApp(it) }
        while (true) {
            // The slots are rebuilt on every tick, so changes to installed packages or chosen
            // players take effect within a second. `mapNotNullTo(HashSet())` drops slots with no
            // package and collapses duplicates; one package in two slots counts once.
            val chip = PlayerChip.slots(model.installedPackages, model.musicPlayer, model.onlinePlayer, model.localPlayer,
                online = model.onlinePlayers).mapNotNullTo(HashSet()) { it.pkg }
            refreshMusic(ctx, model, chip)
            // `refreshMusic` runs before the first `delay`, so the state is filled right away,
            // then once a second after that.
            delay(1000)
        }
    }
}

/** The home music card: cover, title and artist (a tap opens the player), progress and transport. */
@Composable
fun MusicCard(modifier: Modifier) {
    // Polling is tied to the card, so it runs only while the card is on screen.
    MusicPolling()
    val m = LocalMetrics.current
    val sp = m.spec
    val ctx = LocalContext.current
    val st = MusicController.state
    val colors = MusicColors.of(LocalAccent.current)
    // The card is dark in every theme, so its content takes the dark palette, as the foreign screen does.
    CardBox(modifier.homeGlassEdge(RoundedCornerShape(m.dp(sp.radius)), sp.t / 96f), colors.base) { CompositionLocalProvider(LocalPalette provides Palettes.DARK) {
        Box(Modifier.matchParentSize().background(Brush.linearGradient(listOf(colors.gradFrom, colors.gradTo))))
        Column(Modifier.fillMaxSize().padding(m.dp(sp.g)), verticalArrangement = Arrangement.SpaceBetween) {
            // Access is checked before the session, so without access the no-access text wins even
            // if a session exists. Only with both does the track title show.
            val title = when {
                !st.access -> stringResource(R.string.l_music_no_access)
                !st.hasSession -> stringResource(R.string.l_music_idle)
                else -> st.title
            }
            // `weight(1f)` gives this tap area all the height left over after the progress bar and
            // the transport row.
            Pressable(Modifier.fillMaxWidth().weight(1f), contentDescription = title, onClick = { LauncherActions.openMusic() }) {
                Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(m.dp(sp.musicCover)).clip(RoundedCornerShape(m.dp(sp.g8))).background(colors.spotA),
                        contentAlignment = Alignment.Center) {
                        val art = st.art
                        // Without art, a music glyph sits on the accent square instead; `Crop`
                        // fills the square and cuts off any overflow.
                        if (art != null) Image(art, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        else SvgIcon(Ico.MUSIC, sp.icBig, colors.noteInk)
                    }
                    Column(Modifier.weight(1f).padding(start = m.dp(sp.g))) {
                        Txt(title, sp.f1, weight = FontWeight.SemiBold, maxLines = 2)
                        // The artist line is left out entirely when it is empty, rather than
                        // showing a blank line.
                        if (st.artist.isNotEmpty()) Txt(st.artist, sp.f2, color = Pal.SEC)
                    }
                }
            }
            // A null progress hides the bar. Otherwise `p` is the filled fraction of the width:
            // 0.25 fills a quarter.
            st.progress?.let { p ->
                Box(Modifier.fillMaxWidth().height(m.dp(maxOf(2, sp.t / 24))).clip(RoundedCornerShape(50)).background(Pal.SURFACE_HI)) {
                    Box(Modifier.fillMaxHeight().fillMaxWidth(p).background(colors.spotA))
                }
            }
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically) {
                RoundButton(sp.pcB, stringResource(R.string.l_prev), { MusicController.previous() }) { SvgIcon(Ico.PREV, sp.pcIc, Pal.TEXT) }
                // The label and icon follow `st.playing`. Unlike previous and next, play/pause
                // also receives the context and the selected player.
                RoundButton(sp.pcB, stringResource(if (st.playing) R.string.l_pause else R.string.l_play),
                    { MusicController.playPause(ctx, LauncherModel.selectedPlayer) }) {
                    SvgIcon(if (st.playing) Ico.PAUSE else Ico.PLAY, sp.pcIc, Pal.TEXT)
                }
                RoundButton(sp.pcB, stringResource(R.string.l_next), { MusicController.next() }) { SvgIcon(Ico.NEXT, sp.pcIc, Pal.TEXT) }
            }
        }
    }}
}

/** The players found on the device; a tap makes one the chosen player and starts it. */
@Composable
fun PlayersScreen() {
    val model = LauncherModel
    val m = LocalMetrics.current
    val sp = m.spec
    // `produceState` starts from an empty list and runs `loadPlayers` once. Until it finishes, the
    // list holds only installed and online players.
    val found by produceState(emptyList<String>()) { loadPlayers(model) }
    val players = PlayerChip.allPlayers(found, model.installedPackages, model.onlinePlayers)
    Column(Modifier.fillMaxSize().padding(m.dp(sp.g)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(m.dp(sp.g8))) {
        Txt(stringResource(R.string.l_music_players), sp.f1, weight = FontWeight.SemiBold)
        if (players.isEmpty()) Txt(stringResource(R.string.l_music_no_players), sp.f2, color = Pal.SEC2)
        players.forEach { pkg ->
            val label = model.packageLabel(pkg)
            // Each row loads its own icon, keyed on `pkg`; while the value is null the row shows
            // the label alone.
            val icon by produceState<ImageBitmap?>(null, pkg) { value = model.loadPackageIcon(pkg) }
            val shape = RoundedCornerShape(m.dp(sp.radius))
            Pressable(Modifier.fillMaxWidth().height(m.dp(sp.t)).clip(shape)
                .background(if (pkg == model.selectedPlayer) Pal.SURFACE_HI else Pal.SURFACE),
                contentDescription = label, shape = shape, onClick = { LauncherActions.choosePlayer(pkg) }) { pressed ->
                if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
                Row(Modifier.fillMaxSize().padding(horizontal = m.dp(sp.g)), verticalAlignment = Alignment.CenterVertically) {
                    icon?.let { Image(it, null, Modifier.size(m.dp(sp.ic))) }
                    Txt(label, sp.f2, Modifier.padding(start = m.dp(sp.g)))
                }
            }
        }
    }
}
