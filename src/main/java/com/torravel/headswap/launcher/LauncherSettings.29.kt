package com.torravel.headswap.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R

// Portrait layout card: its content column, and the tile drawn for each layout option.
@Composable
private fun portraitLayoutCardContent(m: LauncherMetrics, r: Double, s: LauncherSpec, music: Boolean, model: LauncherModel) {
    Column(modifier = Modifier.fillMaxSize().padding(start = m.dp(portraitLayoutCardR(r,24)), top = m.dp(portraitLayoutCardR(r,14)), end = m.dp(portraitLayoutCardR(r,24)), bottom = m.dp(portraitLayoutCardR(r,20))), verticalArrangement = Arrangement.spacedBy(m.dp(portraitLayoutCardR(r,14))), horizontalAlignment = Alignment.Start) {
        Txt(stringResource(R.string.l_s_layout), s.f2)
        // weight(1f) gives the two option boxes the height left under the title, and each box
        // takes half the width.
        Row(modifier = Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(m.dp(portraitLayoutCardR(r,20))), verticalAlignment = Alignment.Top) {
            // Left tile is pod=false (tiles on top), right is pod=true (music on top). Both pick
            // the QUAD layout and differ only in the flag, so the selected tile is the one whose
            // flag equals music.
            listOf(false,true).forEach { pod -> val lbl = stringResource(if (pod) R.string.l_s_layout_music_top else R.string.l_s_layout_tile_top); OptionBox(selected = music == pod, modifier = Modifier.weight(1f).fillMaxHeight(), shape = RoundedCornerShape(m.dp(s.radius)), label = lbl, boxColor = LocalPalette.current.btnSet, onClick = remember(pod) { { model.chooseHomeLayout(HomeLayout.QUAD, pod) } }) { portraitLayoutCardTile(m, r, pod, lbl, s) } } } } }

@Composable
private fun portraitLayoutCardTile(m: LauncherMetrics, r: Double, pod: Boolean, lbl: String, s: LauncherSpec) {
    Column(modifier = Modifier.fillMaxSize().padding(m.dp(portraitLayoutCardR(r,10))), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(m.dp(portraitLayoutCardR(r,8)))) {
        // The miniature takes the height the label leaves and 40% of the tile width.
        PortraitMiniature(pod, portraitLayoutCardR(r,6), Modifier.weight(1f).fillMaxWidth(0.40f))
        // softWrap=false keeps the label on one line.
        Txt(lbl, s.f2, weight = FontWeight.SemiBold, softWrap = false) } }
