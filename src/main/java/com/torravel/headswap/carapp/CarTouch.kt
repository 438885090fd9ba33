package com.torravel.headswap.carapp

import android.view.MotionEvent
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Распознавание касаний: тап, двойной тап, прокрутка одним пальцем, пинч двумя.
 * [now] – источник времени в мс.
 */
class CarTouch(private val now: () -> Long = { System.currentTimeMillis() }) {

    /** Точечное событие: тап. */
    data class Click(val x: Float, val y: Float) : Out

    /** Прокрутка на Δ; dy>0 – палец вверх. */
    data class Scroll(val dx: Float, val dy: Float) : Out

    /** Множитель относительно прошлого зума; >1 увеличиваем,
     *  <1 отдаляем. */
    data class Scale(val x: Float, val y: Float, val factor: Float) : Out

    /** Результат касания: тап, прокрутка или масштаб. */
    sealed interface Out

    private var down = false
    private var dragging = false
    private var pinched = false
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var span = 0f
    private var lastTapAt = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f

    /** Событие одного пальца. */
    fun feed(action: Int, x: Float, y: Float): Out? =
        feed(action, 0, floatArrayOf(x), floatArrayOf(y))

    /** Событие с координатами всех пальцев; [index] – индекс пальца
     *  для ACTION_POINTER_DOWN/UP. */
    fun feed(action: Int, index: Int, xs: FloatArray, ys: FloatArray): Out? {
        // Empty or mismatched arrays are ignored and leave state unchanged.
        if (xs.isEmpty() || xs.size != ys.size) return null
        return when (action) {
            MotionEvent.ACTION_DOWN -> {
                anchor(xs[0], ys[0])
                // pinched is reset only here and on CANCEL, so a gesture that ever had two fingers
                // never ends in a tap.
                down = true; pinched = false; span = 0f
                null
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // второй палец – это уже пинч; тап и драг отключены до UP
                if (down) { pinched = true; dragging = false; span = spanOf(xs, ys) }
                null
            }
            MotionEvent.ACTION_MOVE ->
                if (!down) null else if (xs.size >= 2) { pinched = true; dragging = false; scale(xs, ys) }
                else one(xs[0], ys[0])
            MotionEvent.ACTION_POINTER_UP -> {
                if (down) {
                    // опорным становится оставшийся палец: если ушёл нулевой, берём первый
                    val k = if (xs.size >= 2 && index == 0) 1 else 0
                    anchor(xs[k], ys[k])
                    // Reset so a later pinch does not compare against a stale distance.
                    span = 0f
                }
                null
            }
            MotionEvent.ACTION_UP -> {
                val tap = down && !dragging && !pinched
                down = false; dragging = false
                if (tap) tap(xs[0], ys[0]) else null
            }
            MotionEvent.ACTION_CANCEL -> {
                down = false; dragging = false; pinched = false; span = 0f
                null
            }
            else -> null
        }
    }

    private fun anchor(x: Float, y: Float) {
        downX = x; downY = y; lastX = x; lastY = y; dragging = false
    }

    /** Прокрутка начинается после сдвига больше [SLOP]. */
    private fun one(x: Float, y: Float): Out? {
        if (!dragging && (abs(x - downX) > SLOP || abs(y - downY) > SLOP)) dragging = true
        if (!dragging) return null
        // Last minus current: the finger moving from y 100 to y 90 gives dy 10. The first scroll
        // after crossing SLOP includes the whole distance from the down point.
        val d = Scroll(lastX - x, lastY - y)
        lastX = x; lastY = y
        return d
    }

    private fun scale(xs: FloatArray, ys: FloatArray): Out? {
        val newSpan = spanOf(xs, ys)
        val prev = span
        span = newSpan
        // без обоих ненулевых расстояний или без изменения масштаб не считаем
        if (newSpan <= 0f || prev <= 0f || newSpan == prev) return null
        // Example: span 100 then 120 gives factor 1.2 at the midpoint of the two fingers.
        return Scale((xs[0] + xs[1]) / 2f, (ys[0] + ys[1]) / 2f, newSpan / prev)
    }

    /** Расстояние между первыми двумя пальцами; меньше [MIN_SPAN] – 0. */
    private fun spanOf(xs: FloatArray, ys: FloatArray): Float {
        if (xs.size < 2) return 0f
        val s = hypot((xs[1] - xs[0]).toDouble(), (ys[1] - ys[0]).toDouble()).toFloat()
        // A span of 0 is treated by scale() as having no baseline.
        return if (s >= MIN_SPAN) s else 0f
    }

    /** Второй тап не позже [DOUBLE_TAP_MS] мс и не дальше [DOUBLE_TAP_SLOP]
     *  от первого даёт зум [DOUBLE_TAP_ZOOM], иначе – обычный тап. */
    private fun tap(x: Float, y: Float): Out? {
        val t = now()
        val pt = lastTapAt
        // pt > 0 skips the very first tap; the 0 lower bound rejects a clock that went backwards.
        if (pt > 0 && t - pt in 0..DOUBLE_TAP_MS &&
            abs(x - lastTapX) <= DOUBLE_TAP_SLOP && abs(y - lastTapY) <= DOUBLE_TAP_SLOP) {
            // Cleared so a third quick tap starts a new pair instead of zooming again.
            lastTapAt = 0L
            return Scale(x, y, DOUBLE_TAP_ZOOM)
        }
        lastTapAt = t; lastTapX = x; lastTapY = y
        return Click(x, y)
    }

    companion object {
        /** Зум по двойному тапу. */
        const val DOUBLE_TAP_ZOOM = 2f
        /** Допустимое расстояние между тапами двойного тапа. */
        const val DOUBLE_TAP_SLOP = 60f
        /** Наибольший интервал между тапами двойного тапа, мс. */
        const val DOUBLE_TAP_MS = 300L
        /** Сдвиг, после которого касание считается прокруткой. */
        const val SLOP = 12f
        /** Минимальное расстояние между пальцами для пинча. */
        const val MIN_SPAN = 20f
    }
}
