package com.torravel.headswap.aa

import android.view.MotionEvent
import kotlin.math.abs

/**
 * Распознаватель короткого горизонтального свайпа у левой кромки экрана машины,
 * переключающего видимость рельсы: при видимой рельсе свайп влево её прячет,
 * при скрытой — свайп вправо открывает. При срабатывании вызываются [onCancel]
 * и [onToggle] с новым значением «рельса скрыта». Thread-safe: состояние и
 * startX/startY меняются под lock.
 */
class RailSwipe(
    private val onCancel: () -> Unit,
    private val onToggle: (Boolean) -> Unit
) {
    /** IDLE — ждём касания, TRACK — ведём жест, SKIP — не жест, ждём отпускания,
     *  EAT — жест сработал, события съедаются до отпускания. */
    private enum class State { IDLE, TRACK, SKIP, EAT }

    /**
     * onTouch and reset may be called from different threads; all state changes go through this
     * lock.
     */
    private val lock = Any()
    private var state = State.IDLE
    private var startX = 0
    private var startY = 0

    /**
     * Обработать событие касания. Возвращает true, когда событие съедено
     * распознавателем (для прочих событий — false); полный сброс — [reset].
     *
     * @param action MotionEvent action (маскируется здесь)
     * @param x,y координаты касания
     * @param px,py должны быть 0, иначе жест не распознаётся
     * @param w,h размер экрана машины (жест только в альбомной ориентации)
     * @param enabled разрешён ли жест
     * @param railHidden скрыта ли рельса сейчас
     */
    fun onTouch(
        action: Int, x: Int, y: Int, px: Int, py: Int,
        w: Int, h: Int, enabled: Boolean, railHidden: Boolean
    ): Boolean {
        synchronized(lock) {
            val masked = action and MotionEvent.ACTION_MASK
            // Every DOWN restarts recognition, so a lost UP never leaves SKIP or EAT stuck.
            if (masked == MotionEvent.ACTION_DOWN) state = State.IDLE
            return when (state) {
                State.IDLE -> {
                    // Before a DOWN arrives, moves and ups are let through untouched.
                    if (masked != MotionEvent.ACTION_DOWN) return false
                    val landscape = w > h && h > 0
                    // With w=1920 and a visible rail, the start zone is x 192..672; with a hidden
                    // rail it is 0..672.
                    val inLeft = x.toFloat() >= (if (railHidden) SHOW_X_MIN else X_MIN) * w
                    val inRight = x.toFloat() <= X_MAX * w
                    // With h=1080, the start band is y 324..756.
                    val inBand = y.toFloat() in (Y_MIN * h)..(Y_MAX * h)
                    val onScreen = px == 0 && py == 0
                    if (enabled && landscape && inLeft && inRight && inBand && onScreen) {
                        startX = x
                        startY = y
                        state = State.TRACK
                    } else {
                        // не кандидат на жест — сразу SKIP до отпускания
                        state = State.SKIP
                    }
                    // DOWN сами не съедаем
                    false
                }
                State.TRACK -> when (masked) {
                    MotionEvent.ACTION_MOVE -> {
                        if (px != 0 || py != 0) {
                            state = State.SKIP; false
                        } else {
                            // к рельсе: при видимой — влево, при скрытой — вправо
                            val dx = (x - startX) * (if (railHidden) 1 else -1)
                            val ady = abs(y - startY)
                            val adx = abs(x - startX)
                            when {
                                // вертикальное движение → скролл, а не жест
                                ady > DY_MAX * h && ady > SLOPE * adx -> {
                                    state = State.SKIP; false
                                }
                                // движение от рельсы — не жест рельсы
                                dx < -w * BACK_MAX -> {
                                    state = State.SKIP; false
                                }
                                // With w=1920, the toggle fires after 230.4 px toward the rail
                                // with |dy| <= 0.5·|dx|.
                                dx >= DX_MIN * w && ady <= SLOPE * adx -> {
                                    // порог пройден: EAT ставим до колбэков, чтобы
                                    // следующие события не вызвали повторный переход
                                    state = State.EAT
                                    // Both callbacks run while the lock is held, so a callback
                                    // that waits on another thread calling onTouch would block.
                                    onCancel()
                                    onToggle(!railHidden)
                                    true
                                }
                                else -> false // ещё в пути, рано
                            }
                        }
                    }
                    // An UP before the threshold is not eaten, so the tap still reaches the
                    // screen.
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        state = State.IDLE; false
                    }
                    // второй палец — не свайп
                    MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP -> {
                        state = State.SKIP; false
                    }
                    else -> false
                }
                State.SKIP -> {
                    if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
                        state = State.IDLE
                    }
                    false
                }
                State.EAT -> {
                    // жест сработал: съедаем всё до отпускания
                    if (masked == MotionEvent.ACTION_UP || masked == MotionEvent.ACTION_CANCEL) {
                        state = State.IDLE
                    }
                    true
                }
            }
        }
    }

    /** Сбросить состояние распознавания. */
    fun reset() {
        synchronized(lock) { state = State.IDLE }
    }

    companion object {
        /** зона старта по X в долях ширины экрана при видимой рельсе */
        const val X_MIN = 0.10f
        const val X_MAX = 0.35f
        /** левая граница зоны старта при скрытой рельсе */
        const val SHOW_X_MIN = 0f

        /** полоса высоты экрана в долях (вне — не жест рельсы) */
        const val Y_MIN = 0.30f
        const val Y_MAX = 0.70f

        /** минимальный путь к рельсе в долях ширины экрана */
        const val DX_MIN = 0.12f
        /** максимальный откат в обратную сторону в долях ширины экрана */
        const val BACK_MAX = 0.05f

        /** максимальный вертикальный дрейф в долях высоты экрана */
        const val DY_MAX = 0.05f

        /** |dy| <= SLOPE·|dx| */
        const val SLOPE = 0.5f
    }
}
