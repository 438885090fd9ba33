/*
 * Decides whether the Navigation tab's player plate is shown and where its top-left corner goes,
 * using sizes in source pixels scaled by k. A stored position is a fraction pair over the free
 * space, so it still applies when the area changes size. pos turns a dragged pixel origin into
 * that pair, and Pos.save and restore carry it as text. origin maps the pair back to pixels, or
 * falls back to the default spot from left.
 */
package com.torravel.headswap.launcher

// Geometry and visibility of the player plate on the Navigation tab.
object NavPlayerPlate {
    // Plate size and panel zones in source px, scaled by the content factor at use.
    const val W = 476; const val H = 101; const val LEFT_PANEL = 515; const val RIGHT_PANEL = 145
    const val BOTTOM = 19 // source px between the plate and the bottom of the area
    const val SCALE = 1.4f

    enum class Look { HIDDEN, FULL }

    // The plate is shown only when every condition allows it.
    fun look(navArea: Boolean, navReady: Boolean, carMenu: Boolean, access: Boolean,
             hasSession: Boolean, ringing: Boolean, alice: Boolean): Look =
        if (navArea && navReady && !carMenu && access && hasSession && !ringing && !alice)
            Look.FULL else Look.HIDDEN

    // Left edge of the default placement: centered in the strip between the left and right panels,
    // or pinned to the strip's right end (never below 0) when the plate does not fit.
    fun left(areaW: Int, plateW: Int, k: Float): Int {
        val l = (LEFT_PANEL * k).toInt(); val r = areaW - (RIGHT_PANEL * k).toInt()
        val free = r - l
        // With areaW 1920 and k 1, l is 515, r is 1775 and free is 1260, so a 476-wide plate
        // starts at 515 + 392 = 907.
        return if (free >= plateW) l + (free - plateW) / 2 else (r - plateW).coerceAtLeast(0)
    }

    // Top-left origin: from the stored fraction pair, else the default spot above the bottom margin.
    fun origin(pos: Pos?, areaW: Int, areaH: Int, plateW: Int, plateH: Int, k: Float): Pair<Int, Int> {
        val maxX = (areaW - plateW).coerceAtLeast(0); val maxY = (areaH - plateH).coerceAtLeast(0)
        return pos?.let { (it.fx * maxX).toInt() to (it.fy * maxY).toInt() }
            ?: (left(areaW, plateW, k).coerceAtMost(maxX) to (maxY - (BOTTOM * k).toInt()).coerceAtLeast(0))
    }

    // Converts a pixel origin to a fraction pair over the free space, clamped to [0, 1].
    fun pos(x: Float, y: Float, areaW: Int, areaH: Int, plateW: Int, plateH: Int): Pos {
        // The floor of 1 avoids dividing by zero when the plate fills the area; the fraction then
        // clamps to 0 or 1.
        val maxX = (areaW - plateW).coerceAtLeast(1); val maxY = (areaH - plateH).coerceAtLeast(1)
        return Pos((x / maxX).coerceIn(0f, 1f), (y / maxY).coerceIn(0f, 1f))
    }

    // Origin in the car menu: at [gap] from the left, bottom-aligned [gap] above the card top (or the area bottom).
    fun carOrigin(cardTop: Int?, areaH: Int, plateH: Int, gap: Int): Pair<Int, Int> =
        gap to ((cardTop ?: areaH) - gap - plateH).coerceAtLeast(0)

    // Normalized top-left position over the free space the plate can occupy.
    data class Pos(val fx: Float, val fy: Float) {
        fun save() = "$fx,$fy"
        companion object {
            /**
             * Parts that are not floats are dropped, so "0.5,x,0.2" still restores. Null input, or
             * any count of floats other than two, gives null.
             */
            fun restore(s: String?) = s?.split(',')?.mapNotNull { it.toFloatOrNull() }
                ?.takeIf { it.size == 2 }
                ?.let { Pos(it[0].coerceIn(0f, 1f), it[1].coerceIn(0f, 1f)) }
        }
    }

}
