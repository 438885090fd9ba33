package com.torravel.headswap.carapp

/**
 * Масштаб карточки под ширину ячейки.
 */
object CarTileFit {
    /** Целевая доля ячейки под карточку. */
    const val SHARE = 0.55f

    /** Ниже этого масштаба карточку вписываем во всю ширину ячейки. */
    const val MIN_SCALE = 0.6f

    /** [tileW] ширина ячейки; [cardW] ширина карточки; [gap] отступ с каждой стороны.
     *  Возвращает масштаб и признак того, что сработал запасной вариант. */
    fun scale(tileW: Int, cardW: Int, gap: Int): Pair<Float, Boolean> {
        // размеры ещё неизвестны – масштаб 1
        if (tileW <= 0 || cardW <= 0) return 1f to false
        // Example: tileW 100, cardW 100 gives 0.55, below MIN_SCALE; with gap 5 the fallback gives
        // 100/110 ≈ 0.91.
        val s = minOf(1f, tileW * SHARE / cardW)
        if (s >= MIN_SCALE) return s to false
        // доля не помещается – вписываем карточку с отступами во всю ячейку
        return minOf(1f, tileW.toFloat() / (cardW + gap * 2)) to true
    }
}
