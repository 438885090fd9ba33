package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight

import com.torravel.headswap.carapp.CarManeuver
import com.torravel.headswap.carapp.CarUi

/**
 * The Box scope is passed in because Modifier.align exists only inside BoxScope, and with(scope)
 * brings it into reach.
 */
@Composable
private fun NavScreen(
    scope: BoxScope, nav: CarUi.Nav, look: NavLook, dims: NavDims
) {
    val m = LocalMetrics.current
    val gap = m.dp(dims.gap)
    nav.maneuver?.let { man ->
        ManeuverCard(
            man, look, dims,
            with(scope) { Modifier.align(Alignment.TopStart) }
                .padding(start = gap, top = gap)
        )
    }
    // The arrival card also carries the end action. Both bottom-start elements chain
    // CarNavPlate.measure, so whichever one is shown gets it.
    nav.eta?.let { eta ->
        ArrivalCard(
            eta,
            nav.end,
            look, dims,
            with(scope) { Modifier.align(Alignment.BottomStart) }
                .padding(start = gap, bottom = gap)
                .then(CarNavPlate.measure)
        )
    }
    // Without an arrival card the end action gets a button of its own
    if (nav.eta == null && nav.end != null) EndButton(
        nav.end!!, look, dims,
        with(scope) { Modifier.align(Alignment.BottomStart) }
            .padding(start = gap, bottom = gap)
            .then(CarNavPlate.measure)
    )
    ActionColumn(scope, nav.actions, nav.mapActions, look, dims)
}

@Composable
private fun ManeuverCard(man: CarManeuver, look: NavLook, dims: NavDims, modifier: Modifier) {
    val metrics = LocalMetrics.current
    val cornerRadius = RoundedCornerShape(metrics.dp(dims.radius))
    // Order matters: clip comes before background so the fill takes the rounded corners, and
    // padding comes last so it insets the content inside the filled card.
    val cardModifier = modifier
        .width(metrics.dp(dims.card))
        .clip(cornerRadius)
        .background(look.card)
        .padding(horizontal = metrics.dp(dims.cardPadH), vertical = metrics.dp(dims.cardPadV))

    Row(
        modifier = cardModifier,
        horizontalArrangement = Arrangement.spacedBy(metrics.dp(dims.cardPadV)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CarIconView(man.icon, dims.manIc, look.maneuverIc, Ico.NAV)
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(metrics.dp(6)),
            horizontalAlignment = Alignment.Start
        ) {
            Txt(
                text = man.distance,
                size = dims.dist,
                color = look.fg,
                weight = FontWeight.Bold,
                singleLine = true
            )
            // An empty road name skips the second line, so no blank row or spacing is left under
            // the distance.
            if (man.road.isNotEmpty()) Txt(
                text = man.road,
                size = dims.road,
                color = look.fg,
                weight = FontWeight.SemiBold
            )
        }
    }
}
