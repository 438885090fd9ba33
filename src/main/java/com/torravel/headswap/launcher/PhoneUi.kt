/*
 * Turns the current phone state into the phone card, the ringing pill, the portrait call bar and
 * the call log. `phoneView` maps a `PhoneCardModel` to a `PhoneView`: an avatar head, colours, up
 * to three text lines, the button lists and a number to call. `PhoneCard`, `CallNowPill` and
 * `PortraitCallBar` each build it from `currentPhoneModel()` and `LauncherModel.hideCaller`. They
 * render buttons through `PhoneButton`, which maps each `PhoneBtn` to a `PillButton` and its
 * controller or action call. `CallsScreen` starts `PhoneController.loadAsync` once and builds its
 * rows from `PhoneController.calls`. It offers the grant button while `logPermitted` is false.
 */
package com.torravel.headswap.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.torravel.headswap.R

/** What the phone card shows for [p]; with [hide] the caller's name stays hidden. */
@Composable
private fun phoneView(p: PhoneCardModel, hide: Boolean): PhoneView {
    val hidden = stringResource(R.string.l_call_hidden)
    // A blank title, such as "  ", is treated like a hidden one and shows the hidden text.
    fun who(t: String) = if (hide || t.isBlank()) hidden else t
    // The head is the first letter anywhere in the name, uppercased: "  anna" gives "A", and "+1
    // 555" has no letter, so it gives "#". When the caller is hidden, the head comes from the
    // hidden text.
    fun head(name: String) = name.firstOrNull { it.isLetter() }?.uppercase() ?: "#"
    // `now` is read once per composition, so the time labels change only when the card recomposes.
    val now = System.currentTimeMillis()
    val yesterday = stringResource(R.string.l_yesterday)
    // The localized word for "yesterday" and the clock setting are passed in, because `PhoneLogic`
    // produces only the label.
    fun whenLabel(r: CallRecord) = PhoneLogic.whenLabel(now, r.timeMs, yesterday = yesterday, twelveHour = LauncherModel.clock12h)
    return when (p) {
        is PhoneCardModel.Incoming -> who(p.title).let {
            PhoneView(head(it), Pal.GREEN, name = it, sub = stringResource(R.string.l_phone_incoming),
                full = listOf(PhoneBtn.ACCEPT, PhoneBtn.DECLINE))
        }
        is PhoneCardModel.Outgoing -> who(p.title).let {
            PhoneView(head(it), Pal.GREEN, name = it, sub = stringResource(R.string.l_phone_calling), full = listOf(PhoneBtn.CANCEL))
        }
        is PhoneCardModel.InCall -> who(p.title).let {
            PhoneView(head(it), Pal.GREEN, name = it, sub = stringResource(R.string.l_phone_talk),
                line2 = PhoneLogic.timer(p.elapsedSec), full = listOf(PhoneBtn.END, PhoneBtn.MUTE))
        }
        is PhoneCardModel.Missed -> who(p.last.title).let {
            // The missed colour tints both the avatar and the name.
            PhoneView(head(it), Pal.MISSED, name = it, nameColor = Pal.MISSED,
                sub = stringResource(R.string.l_phone_missed) + if (p.count > 1) " ×${p.count}" else "",
                line2 = whenLabel(p.last), full = listOf(PhoneBtn.RECALL, PhoneBtn.CONTACTS), number = p.last.number)
        }
        is PhoneCardModel.LastCall -> who(p.last.title).let {
            PhoneView(head(it), Pal.SEC2, name = it, sub = stringResource(callTypeLabel(p.last.type)),
                line2 = whenLabel(p.last), full = listOf(PhoneBtn.CALL, PhoneBtn.CONTACTS), number = p.last.number)
        }
        // `NoAccess` and `Empty` use a fixed head with `headMono`, so the avatar takes the neutral
        // surface colour. With `small`, the longer notice drops to the smaller font.
        PhoneCardModel.NoAccess -> PhoneView("!", Pal.SEC2, headMono = true, name = stringResource(R.string.l_phone_no_access),
            small = true, full = listOf(PhoneBtn.ALLOW))
        PhoneCardModel.Empty -> PhoneView("#", Pal.SEC2, headMono = true, name = stringResource(R.string.l_phone_none),
            full = listOf(PhoneBtn.CONTACTS))
    }
}

/**
 * Every call type other than missed or outgoing is labelled as incoming.
 */
private fun callTypeLabel(t: CallType) = when (t) {
    CallType.MISSED -> R.string.l_call_missed
    CallType.OUTGOING -> R.string.l_call_outgoing
    else -> R.string.l_call_incoming
}

/** A phone button: its label, whether it is the main one, and what it does. */
@Composable
private fun PhoneButton(b: PhoneBtn, number: String?) {
    val ctx = LocalContext.current
    when (b) {
        PhoneBtn.ACCEPT -> PillButton(stringResource(R.string.l_accept), { PhoneController.accept(ctx) }, primary = true)
        PhoneBtn.DECLINE -> PillButton(stringResource(R.string.l_decline), { PhoneController.end(ctx) })
        // Declining, ending and cancelling all go through `PhoneController.end`; only the labels
        // differ.
        PhoneBtn.END, PhoneBtn.CANCEL -> PillButton(stringResource(R.string.l_hangup), { PhoneController.end(ctx) })
        PhoneBtn.MUTE -> PillButton(stringResource(R.string.l_mute), { PhoneController.toggleMute(ctx) })
        // `CALL` and `RECALL` differ only in label. With a null number the tap does nothing.
        PhoneBtn.CALL, PhoneBtn.RECALL -> PillButton(stringResource(if (b == PhoneBtn.CALL) R.string.l_call else R.string.l_call_back),
            { number?.let { LauncherActions.callBack(it) } }, primary = true)
        PhoneBtn.CONTACTS -> PillButton(stringResource(R.string.l_contacts), { LauncherActions.openCalls() })
        PhoneBtn.ALLOW -> PillButton(stringResource(R.string.l_phone_grant), { LauncherActions.openPhoneRequest() }, primary = true)
    }
}

/** The phone card: the call going on, else missed or last call; a tap opens the calls screen. */
@Composable
fun PhoneCard(modifier: Modifier, shape: Shape, taps: Boolean = true) {
    val m = LocalMetrics.current
    val sp = m.spec
    val v = phoneView(currentPhoneModel(), LauncherModel.hideCaller)
    CardBox(modifier.homeGlassEdge(shape, sp.t / 96f), homeCardBg(), shape) {
        // With `taps` false, the card ignores presses and also hides its buttons below, leaving a
        // display-only card.
        Pressable(Modifier.fillMaxSize(), enabled = taps, contentDescription = v.name, onClick = { LauncherActions.openCalls() }) {
            Column(Modifier.fillMaxSize().padding(m.dp(sp.g)), verticalArrangement = Arrangement.SpaceBetween) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `headMono` picks the neutral background; otherwise the state's colour fills
                    // the avatar circle.
                    Box(Modifier.size(m.dp(sp.pcB)).clip(CircleShape).background(if (v.headMono) Pal.SURFACE_HI else v.headColor),
                        contentAlignment = Alignment.Center) { Txt(v.head, sp.f1, weight = FontWeight.SemiBold) }
                    Column(Modifier.weight(1f).padding(start = m.dp(sp.g8))) {
                        // A null `nameColor` falls back to the normal text colour.
                        Txt(v.name, if (v.small) sp.f2 else sp.f1, color = v.nameColor ?: Pal.TEXT, weight = FontWeight.SemiBold)
                        Txt(v.sub, sp.f2, color = Pal.SEC)
                        if (v.line2.isNotEmpty()) Txt(v.line2, sp.f2, color = v.line2Color ?: Pal.SEC)
                    }
                }
                if (taps) Row(horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g8))) {
                    (if (sp.phoneCompact) v.compact else v.full).forEach { PhoneButton(it, v.number) }
                }
            }
        }
    }
}

/** The ringing call over any screen: who calls, with answer and decline. */
@Composable
fun CallNowPill(m: LauncherMetrics, r: Dp) {
    val sp = m.spec
    // The pill always shows the full button list and only the name and first sub line, whatever
    // the spec.
    val v = phoneView(currentPhoneModel(), LauncherModel.hideCaller)
    // The pill's height is one tile plus one gap, which makes it taller than a list row.
    Row(Modifier.height(m.dp(sp.t + sp.g)).clip(RoundedCornerShape(r)).background(Pal.SURFACE_HI).padding(horizontal = m.dp(sp.g)),
        horizontalArrangement = Arrangement.spacedBy(m.dp(sp.g8)), verticalAlignment = Alignment.CenterVertically) {
        Column {
            Txt(v.name, sp.f1, weight = FontWeight.SemiBold)
            Txt(v.sub, sp.f2, color = Pal.SEC)
        }
        v.full.forEach { PhoneButton(it, v.number) }
    }
}

/** The call log: a tap on a row calls back; without access, the request on the phone. */
@Composable
fun CallsScreen() {
    val m = LocalMetrics.current
    val sp = m.spec
    val ctx = LocalContext.current
    // The call log loads once each time the screen enters composition.
    LaunchedEffect(Unit) { PhoneController.loadAsync(ctx) }
    val hidden = stringResource(R.string.l_call_hidden)
    val yesterday = stringResource(R.string.l_yesterday)
    val now = System.currentTimeMillis()
    // Rows are rebuilt from `PhoneController.calls` on every recomposition, with the same
    // hidden-name rule as the card.
    val rows = PhoneController.calls.map {
        CallsRow(if (LauncherModel.hideCaller || it.title.isBlank()) hidden else it.title,
            PhoneLogic.whenLabel(now, it.timeMs, yesterday = yesterday, twelveHour = LauncherModel.clock12h),
            if (it.type == CallType.MISSED) Pal.MISSED else Pal.TEXT, it.number)
    }
    Column(Modifier.fillMaxSize().padding(m.dp(sp.g)).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(m.dp(sp.g8))) {
        Txt(stringResource(R.string.l_phone), sp.f1, weight = FontWeight.SemiBold)
        // The permission prompt takes priority over the empty message. Rows are drawn outside this
        // `when`, so any loaded calls still appear under the prompt.
        when {
            !PhoneController.logPermitted -> {
                Txt(stringResource(R.string.l_calls_no_permission), sp.f2, color = Pal.SEC2, maxLines = 2)
                PillButton(stringResource(R.string.l_phone_grant), { LauncherActions.openPhoneRequest() }, primary = true)
            }
            rows.isEmpty() -> Txt(stringResource(R.string.l_calls_empty), sp.f2, color = Pal.SEC2)
        }
        rows.forEach { row ->
            val shape = RoundedCornerShape(m.dp(sp.radius))
            Pressable(Modifier.fillMaxWidth().height(m.dp(sp.t)).clip(shape).background(Pal.SURFACE), contentDescription = row.title,
                shape = shape, onClick = { LauncherActions.callBack(row.number) }) { pressed ->
                if (pressed) Box(Modifier.matchParentSize().background(Pal.SURFACE_PRESSED))
                Row(Modifier.fillMaxSize().padding(horizontal = m.dp(sp.g)), verticalAlignment = Alignment.CenterVertically) {
                    Txt(row.title, sp.f2, Modifier.weight(1f), color = row.titleColor)
                    Txt(row.time, sp.f2, color = Pal.SEC)
                }
            }
        }
    }
}

/** The call going on, in place of the bottom row of the portrait home. */
@Composable
fun PortraitCallBar(modifier: Modifier) {
    val m = LocalMetrics.current
    val sp = m.spec
    val v = phoneView(currentPhoneModel(), LauncherModel.hideCaller)
    CardBox(modifier, homeCardBg()) {
        Row(Modifier.fillMaxSize().padding(horizontal = m.dp(sp.g)), Arrangement.spacedBy(m.dp(sp.g8)), Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Txt(v.name, sp.f1, weight = FontWeight.SemiBold)
                // Empty parts are dropped before joining, so "A" and "B" give "A · B", and "A"
                // with an empty line gives "A".
                Txt(listOf(v.sub, v.line2).filter { it.isNotEmpty() }.joinToString(" · "), sp.f2, color = Pal.SEC)
            }
            // The bar always uses the full button list, whether or not the spec is compact.
            v.full.forEach { PhoneButton(it, v.number) }
        }
    }
}
