/*
 * Receives rotary, key, voice and rail callbacks from DesktopKeys and decides, on the calling
 * thread, whether the launcher takes them. A callback is accepted only while a launcher activity
 * is registered through resumed and no foreign launcher is set. An accepted knob event is posted
 * to the main thread, offered first to an embedded app window, and otherwise used to move focus,
 * tap the focused Target or run a head-unit button action. The composition supplies the
 * FocusManager and the Target, while the visible flag is drawn by knobRing and cleared by
 * knobTouchReset on any press.
 */
package com.torravel.headswap.launcher

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import com.torravel.headswap.AppLog
import com.torravel.headswap.dex.DesktopKeys

/**
 * Ручка, колёсико и кнопки ГУ. Решает, отдать нажатие окну встроенного
 * приложения или обработать в лаунчере: двигать рамку фокуса, нажимать цель,
 * выполнять действия кнопок ГУ.
 */
object LauncherKnob : DesktopKeys.Sink, DesktopKeys.Rail {

    /**
     * A focusable element registers itself through focused(). OK invokes tap, and description
     * appears only in log lines.
     */
    class Target {
        var tap: () -> Unit = {}
        var description: String? = null
    }

    /** Активность лаунчера на экране; null, если её нет. */
    @Volatile private var owner: Any? = null

    private var focus: FocusManager? = null
    private var target: Target? = null
    /**
     * Uptime of the last HOME press that counted as a single press. It is reset to 0 after a
     * double press.
     */
    private var lastHome = 0L

    /** Видна ли рамка фокуса. */
    var visible by mutableStateOf(false)

    /**
     * Work that touches LauncherModel, EmbedHost or focus is posted through this handler instead
     * of running in the caller.
     */
    private val main = Handler(Looper.getMainLooper())

    fun resumed(o: Any) { owner = o }

    /**
     * The identity check keeps a late pause from an old activity from clearing a newer owner.
     * detach and focused follow the same rule.
     */
    fun paused(o: Any) { if (owner === o) owner = null }

    fun attach(fm: FocusManager) { focus = fm }

    fun detach(fm: FocusManager) { if (focus === fm) focus = null }

    // Цель, которая сейчас в фокусе: OK вызывает её tap.
    fun focused(t: Target, on: Boolean) {
        // Losing focus clears target only if t is still the current target, so an old element
        // reporting after a new one gained focus does not erase it.
        if (on) target = t else if (target === t) target = null
    }

    /**
     * KnobLogic returns null for input it does not map, and take then returns false so the event
     * is not consumed.
     */
    override fun rotate(delta: Int) = take(KnobLogic.forRotary(delta))

    override fun key(keycode: Int) = take(KnobLogic.forKey(keycode))

    /**
     * Returning true consumes the button, although the assistant toggles later on the main thread.
     */
    override fun voice(): Boolean {
        val why = when {
            owner == null -> "активность лаунчера не на экране"
            LauncherModel.foreign != null -> "чужой лаунчер"
            else -> null
        }
        if (why != null) {
            AppLog.i("ASSIST кнопка голоса: лаунчер не берёт ($why)", false)
            return false
        }
        main.post { LauncherActions.toggleAssistant() }
        return true
    }

    // null — полосой управляет не лаунчер.
    override fun hidden(): Boolean? {
        // Returning null hands the rail to something other than the launcher.
        if (owner == null || LauncherModel.foreign != null || LauncherModel.portrait) return null
        // Приложение во весь экран: полосой не управляем.
        if (LauncherModel.area is Area.App &&
            EmbedHost.app.fullscreen) return null
        return LauncherModel.railHidden
    }

    override fun setHidden(hide: Boolean) {
        // The change is posted, so a hidden() call made right after this may still return the old
        // value.
        main.post { LauncherModel.railHidden = hide }
    }

    /**
     * True means consumed even though handling happens later. The decline check runs on the
     * caller's thread, and the posted block does not check it again.
     */
    private fun take(k: Knob?): Boolean {
        if (k == null) return false
        val decline = when {
            owner == null -> "активность лаунчера не на экране"
            LauncherModel.foreign != null -> "чужой лаунчер"
            else -> null
        }
        // В лог пишется только смена решения, а не каждое нажатие.
        if (decline != lastDecline) {
            lastDecline = decline
            AppLog.i("LAUNCHER шайба: ${decline?.let { "не беру ($it), клавиши идут в окно" } ?: "беру сам"}", false)
        }
        if (decline != null) return false
        // The launcher's own handling runs only when no embedded window took the key.
        main.post { if (!toWindow(k)) run(k) }
        return true
    }

    private fun toWindow(k: Knob): Boolean {
        val key = KnobLogic.windowKey(k) ?: return false
        // The navigator slot is used only when it is not carHost. Any area other than Navigator or
        // App keeps keys in the launcher.
        val slot = when (LauncherModel.area) {
            Area.Navigator -> EmbedHost.nav.takeIf { !it.carHost }
            is Area.App -> EmbedHost.app
            else -> null
        }
        val took = slot != null && EmbedHost.key(slot, key)
        val actor = if (took) "окно ${slot?.name} (${slot?.pkg})" else null
        if (actor != lastWindow) {
            lastWindow = actor
            AppLog.i("LAUNCHER шайба: ${actor?.let { "клавиши идут в $it" } ?: "фокус лаунчера"}", false)
        }
        // Клавиши ушли в окно: рамку лаунчера прячем.
        if (took) visible = false
        return took
    }

    private fun run(k: Knob) {
        when (k) {
            Knob.OK -> {
                val t = target
                // With the frame hidden or no target, the first OK only reveals the frame, and a
                // later OK taps the target.
                if (visible && t != null) {
                    AppLog.i("LAUNCHER шайба OK: «" + (t.description ?: "без подписи") +
                        "», экран=${LauncherModel.area}", false)
                    t.tap.invoke()
                } else reveal()
            }
            // Двойное нажатие HOME открывает меню ГУ, одиночное — домашний экран.
            Knob.HOME -> {
                val now = SystemClock.uptimeMillis()
                if (KnobLogic.doubleHome(lastHome, now)) {
                    // Resetting lastHome to 0 means a third quick press starts a new sequence
                    // instead of counting as another double press.
                    lastHome = 0L
                    visible = false
                    AppLog.i("LAUNCHER кнопка ГУ HOME дважды за 700 мс: меню ГУ", false)
                    LauncherActions.huDesktop()
                } else {
                    lastHome = now
                    act(k) { LauncherActions.home() }
                }
            }
            Knob.NAVI -> act(k) { LauncherActions.openNavigator() }
            Knob.MUSIC -> act(k) { LauncherActions.openMusic() }
            // Колёсико и стрелки: пока рамка не видна, сначала показываем её.
            else -> {
                // Wheel and arrow input only moves focus once the frame is visible and a target
                // exists.
                if (!visible || target == null) reveal() else {
                    // With no FocusManager the expression is null, which != true, so it counts as
                    // not moved.
                    val moved = focus?.moveFocus(direction(k)) == true
                    if (!moved) AppLog.i("LAUNCHER шайба $k: фокус не сдвинулся" +
                        (if (focus == null) " (нет FocusManager)" else ""), false)
                }
            }
        }
    }

    /** Кнопка ГУ: прячет рамку и выполняет действие. */
    private fun act(k: Knob, action: () -> Unit) {
        visible = false
        AppLog.i("LAUNCHER кнопка ГУ $k, экран=${LauncherModel.area}", false)
        action()
    }

    private fun reveal() {
        // Without a FocusManager, visible stays false and nothing else changes.
        val fm = focus ?: run {
            AppLog.i("LAUNCHER шайба: нет FocusManager, рамку не показать", false)
            return
        }
        visible = true
        var moved = true
        // Цели нет: переводим фокус на первую кнопку.
        if (target == null) moved = fm.moveFocus(FocusDirection.Next)
        AppLog.i("LAUNCHER шайба: рамка фокуса на «${target?.description ?: if (moved) "?" else "нет кнопок"}», экран=${LauncherModel.area}", false)
    }

    /**
     * Every knob not listed maps to Right. run calls this only for knobs other than OK, HOME, NAVI
     * and MUSIC.
     */
    private fun direction(k: Knob) = when (k) {
        Knob.NEXT -> FocusDirection.Next
        Knob.PREVIOUS -> FocusDirection.Previous
        Knob.UP -> FocusDirection.Up
        Knob.DOWN -> FocusDirection.Down
        Knob.LEFT -> FocusDirection.Left
        else -> FocusDirection.Right
    }

    /** Цвет первого стопа фонового градиента палитры. */
    fun gapColor(pal: LauncherPalette): Color =
        pal.bgStops.first().second

    // Последние решения, чтобы писать в лог только их смену.
    @Volatile private var lastDecline: String? = null
    @Volatile private var lastWindow: String? = null
}

/**
 * Returns the modifier unchanged when show is false. Otherwise it draws the content, then an outer
 * ring of widthPx and a thinner gap-coloured ring just inside it. For widthPx 4, the outer stroke
 * covers 0–4 px from the edge and the gap stroke, 2.4 px wide, covers 4–6.4 px.
 */
fun Modifier.knobRing(
    show: Boolean,
    shape: Shape,
    color: Color,
    gap: Color,
    widthPx: Float,
): Modifier = if (!show) this else drawWithContent {
    drawContent()
    ring(shape, inset = 0f, width = widthPx, color = color)
    ring(shape, inset = widthPx, width = widthPx * 0.6f, color = gap)
}

// Strokes the shape's outline shrunk by the inset, with the stroke centred inside the bounds.
private fun DrawScope.ring(shape: Shape, inset: Float, width: Float, color: Color) {
    // Adding half the stroke width places the stroke's outer edge exactly at the inset.
    val pad = inset + width / 2f
    val inner = Size(size.width - 2f * pad, size.height - 2f * pad)
    // When the bounds are too small for the padded outline, nothing is drawn.
    if (inner.width <= 0f || inner.height <= 0f) return
    val outline = shape.createOutline(inner, layoutDirection, this)
    drawContext.transform.translate(pad, pad)
    drawOutline(outline, color = color, style = Stroke(width = width))
    // Translating back restores the transform for any drawing that follows in this scope.
    drawContext.transform.translate(-pad, -pad)
}

/**
 * The Initial pass sees a press before child elements do. The press is not consumed, so the child
 * still gets the tap while the frame hides. The Unit key means the loop is not restarted on
 * recomposition.
 */
fun Modifier.knobTouchReset(): Modifier =
    pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                if (event.type == PointerEventType.Press && LauncherKnob.visible) {
                    LauncherKnob.visible = false
                }
            }
        }
    }
