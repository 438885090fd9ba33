package com.torravel.headswap.launcher

import android.telephony.TelephonyManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import com.torravel.headswap.R
import kotlin.math.roundToInt

/**
 * Дощечка плеера навигатора поверх зоны навигатора: обложка и название трека, кнопки ◀ ⏯ ▶.
 * Показывается, пока навигатор готов и [NavPlayerPlate.look] не вернул HIDDEN.
 *
 * Двигается перетаскиванием после удержания пальца; позиция запоминается по пакету навигатора
 * (см. [LauncherModel.navPlayerPos]).
 */
@Composable
fun NavPlayerPlateOverlay() {
    val model = LauncherModel
    val host = EmbedHost.nav
    if (model.area != Area.Navigator || host.status != EmbedStatus.READY) return
    val rect = model.areaRect ?: return
    MusicPolling()
    val ms = MusicController.state
    val carHost = host.carHost
    // Drawing is skipped when look returns HIDDEN. carMenu is set only in car mode when there is no
    // route or the car plate width is 0.
    val plateLook = NavPlayerPlate.look(
        navArea = true,
        navReady = true,
        carMenu = carHost && (!CarNavPlate.route || CarNavPlate.width == 0),
        access = ms.access,
        hasSession = ms.hasSession,
        ringing = PhoneController.callState == TelephonyManager.CALL_STATE_RINGING,
        alice = AliceVoice.phase != AliceVoice.Phase.HIDDEN,
    )
    if (plateLook == NavPlayerPlate.Look.HIDDEN) return

    val metrics = LocalMetrics.current
    // Масштаб: в режиме машины — от ширины CarNavPlate, в портрете — от t, иначе от высоты экрана.
    val scale = when {
        // With CarNavPlate.width 952, scale is 2, so plateW is 952 and plateH is 202.
        carHost -> CarNavPlate.width / 476f
        metrics.spec.portrait -> metrics.spec.t / 96f
        else -> metrics.spec.h / 720f
    }
    val iconGlyph = if (homeGlassStyle) Pal.WHITE else Pal.TEXT
    // plateH is the rounded product, so scale 1.5 gives 151.5, which rounds to 152.
    val plateH = px(scale, 101)
    val plateW = px(scale, 476)
    val areaW = (rect.right - rect.left).roundToInt()
    val areaH = (rect.bottom - rect.top).roundToInt()
    val navPkg = host.pkg ?: ""
    // Отдельное хранилище позиции в режиме машины, иначе оба варианта делили бы одну позицию.
    val pkg = if (carHost) "$navPkg@car" else navPkg

    // Keyed by pkg, so switching navigator or car mode reloads that key's stored position.
    var saved by remember(pkg) { mutableStateOf(model.navPlayerPos(pkg)) }
    // Смещение во время перетаскивания; null = перетаскивание не идёт.
    var drag by remember { mutableStateOf<Offset?>(null) }
    // Было ли перетаскивание в текущем жесте: тогда клики кнопок дощечки гасятся.
    val dragged = remember { booleanArrayOf(false) }
    // In car mode with no saved position, the plate is placed from the bottom card's top and gap,
    // not from origin.
    val base = if (carHost && saved == null) {
        NavPlayerPlate.carOrigin(CarNavPlate.bottomCardTop, areaH, plateH, CarNavPlate.gap)
    } else {
        NavPlayerPlate.origin(saved, areaW, areaH, plateW, plateH, scale)
    }
    // rememberUpdatedState — в pointerInput ТОЛЬКО state-обёртки: сырые Int замерли бы на кадре создания.
    val liveOrigin = rememberUpdatedState(Offset(base.first.toFloat(), base.second.toFloat()))
    val origin = drag ?: liveOrigin.value
    val radius = RoundedCornerShape(metrics.dp(ps(scale, 18)))
    val plateBg = LocalPalette.current.bar

    Box(
        Modifier
            .absoluteOffset { IntOffset((rect.left + origin.x).roundToInt(), (rect.top + origin.y).roundToInt()) }
            .size(metrics.dp(plateW), metrics.dp(plateH))
            // Палец, который за 600 мс не отпустили и не сдвинули дальше touchSlop, тянет дощечку;
            // при отпускании позиция сохраняется.
            .pointerInput(pkg, areaW, areaH, plateH) {
                awaitEachGesture {
                    // The Initial pass sees the down before the child buttons do, and
                    // requireUnconsumed = false lets a long press start even when a button has
                    // already taken the down.
                    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    dragged[0] = false
                    // The start is read through the state wrapper at press time, because the
                    // pointerInput keys do not include the position.
                    val start = liveOrigin.value
                    // The block returns true when the finger lifts, leaves touchSlop or disappears
                    // within 600 ms, and the gesture then ends as a normal tap. It returns null
                    // only on timeout, which starts the drag.
                    val early = withTimeoutOrNull(600L) {
                        while (true) {
                            val change = awaitPointerEvent(PointerEventPass.Initial).changes
                                .firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed ||
                                (change.position - down.position).getDistance() > viewConfiguration.touchSlop
                            ) break
                        }
                        true
                    }
                    if (early != null) return@awaitEachGesture
                    // This is set before the finger lifts, so the button's click in this same
                    // gesture goes through unlessDragged and is dropped.
                    dragged[0] = true
                    // Setting drag to the start makes origin follow drag instead of base until the
                    // gesture ends.
                    drag = start
                    var current = start
                    while (true) {
                        val change = awaitPointerEvent(PointerEventPass.Initial).changes
                            .firstOrNull { it.id == down.id } ?: break
                        val delta = change.positionChange()
                        // Each change is consumed, including the final release, so child buttons
                        // see the movement and the up as already handled.
                        change.consume()
                        if (!change.pressed) break
                        current += delta
                        drag = current
                    }
                    // The position is saved even if the pointer vanishes instead of lifting, since
                    // both cases leave the loop here.
                    val pos = NavPlayerPlate.pos(current.x, current.y, areaW, areaH, plateW, plateH)
                    saved = pos
                    model.saveNavPlayerPos(pkg, pos)
                    drag = null
                }
            }
            .then(
                // В стеклянном стиле дощечка без тени.
                if (homeGlassStyle) Modifier
                else Modifier.shadow(elevation = metrics.dp(ps(scale, 12)), shape = radius, clip = false)
            )
            .clip(radius)
            // Стеклянная панель в стеклянном стиле, иначе обычная подложка.
            .then(if (homeGlassStyle)
                Modifier.homeGlass(radius, metrics.spec.t / 96f)
            else Modifier.background(plateBg, radius)),
    ) {
        Ltr {
            Row(Modifier.fillMaxSize().padding(start = metrics.dp(ps(scale, 8)), end = metrics.dp(ps(scale, 10))),
                horizontalArrangement = Arrangement.spacedBy(metrics.dp(ps(scale, 12))),
                verticalAlignment = Alignment.CenterVertically) {
                // Слева — обложка и название трека; тап открывает медиа-приложение.
                Pressable(Modifier.weight(1f),
                    contentDescription = stringResource(R.string.l_music_players),
                    onClick = unlessDragged(dragged) { LauncherActions.openMusicApp() },
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(metrics.dp(ps(scale, 12))),
                        verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(metrics.dp(ps(scale, 56))).clip(RoundedCornerShape(metrics.dp(ps(scale, 12)))).background(Color(0x33FFFFFF)),
                            contentAlignment = Alignment.Center,
                        ) {
                            val art = ms.art
                            // Without cover art, the music icon is shown at 60 % alpha instead.
                            if (art != null) Image(bitmap = art, contentDescription = null,
                                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            else SvgIcon(Ico.MUSIC, ps(scale, 28), iconGlyph.copy(alpha = 0.6f))
                        }
                        LocaleDir {
                            Column(verticalArrangement = Arrangement.spacedBy(metrics.dp(ps(scale, 2)))) {
                                Txt(ms.title, ps(scale, 16), color = iconGlyph, weight = FontWeight.SemiBold)
                                // With an empty artist, the title stays as the only line.
                                if (ms.artist.isNotEmpty()) Txt(ms.artist, ps(scale, 13), color = iconGlyph.copy(alpha = 0.7f))
                            }
                        }
                    }
                }
                // Транспорт: ◀ ⏯ ▶. Пакет сессии, с фолбэком на выбранный плеер.
                val pkgName = ms.pkg ?: model.selectedPlayer
                RoundButton(ps(scale, 44), stringResource(R.string.l_prev),
                    unlessDragged(dragged) { MusicController.previous() }) {
                    SvgIcon(Ico.PREV, ps(scale, 22), iconGlyph, fill = true)
                }
                RoundButton(ps(scale, 48),
                    stringResource(if (ms.playing) R.string.l_pause else R.string.l_play),
                    unlessDragged(dragged) { MusicController.playPause(model.context, pkgName) },
                    background = if (homeGlassStyle) Color(0x29FFFFFF) else LocalAccent.current) {
                    SvgIcon(if (ms.playing) Ico.PAUSE else Ico.PLAY, ps(scale, 22), Pal.WHITE, fill = true)
                }
                RoundButton(ps(scale, 44), stringResource(R.string.l_next),
                    unlessDragged(dragged) { MusicController.next() }) {
                    SvgIcon(Ico.NEXT, ps(scale, 22), iconGlyph, fill = true)
                }
            }
        }
    }
}

/** Тап-обёртка: проглатывает клик, если в этом жесте дощечку перетаскивали. */
private fun unlessDragged(dragged: BooleanArray, action: () -> Unit): () -> Unit = {
    if (!dragged[0]) action()
}

/** Целый scaled-размер для размеров плашек/позиции (не поправляемый по шрифту). */
private fun px(scale: Float, r: Int) = (r * scale).roundToInt()

/** Scaled-размер с множителем 1.4 — для размеров дощечки, которые растут вместе с текстом. */
private fun ps(scale: Float, r: Int) = (r * scale * 1.4f).roundToInt()
