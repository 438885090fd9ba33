package com.torravel.headswap

import kotlin.text.Charsets

/**
 * Truncate a road/destination string so it fits the Honda cluster line:
 *  • at most [MAX_CELLS] display cells (1 per ASCII code point, 2 per any other);
 *  • at most [MAX_CHARS] code points;
 *  • at most [MAX_BYTES] bytes, counting the larger of the UTF-8 length and 2 bytes per code point plus a fixed overhead.
 * The string is CUT, not compressed, and the result is padded with spaces up to that byte size.
 */
internal object HondaClusterRoad {
    const val MAX_CELLS = 24   // display cells
    const val MAX_CHARS = 14   // code points
    const val MAX_BYTES = 31   // byte budget
    private const val ASCII_LIMIT = 128
    private const val DIRECTION_PREFIX = "В сторону "
    private const val UTF16_OVERHEAD = 2
    private const val WIDE_CELLS = 2

    fun fit(s: String): String {
        val normalized = normalize(s)
        // Drop a leading "В сторону " prefix so the destination itself gets the room.
        val body = if (normalized.length > DIRECTION_PREFIX.length &&
            normalized.regionMatches(0, DIRECTION_PREFIX, 0, DIRECTION_PREFIX.length, ignoreCase = true)
        ) {
            // The prefix is stripped only when text follows it; trimStart drops any space left
            // after it.
            normalized.substring(DIRECTION_PREFIX.length).trimStart()
        } else {
            normalized
        }
        if (body.isEmpty()) return ""

        var cells = 0
        var chars = 0
        var bytes = 0
        var i = 0
        while (i < body.length) {
            val cp = body.codePointAt(i)
            cells += cellWidth(cp)
            chars += 1
            bytes += utf8Len(cp)
            // Cut before the code point that would exceed the cell, char or byte budget.
            if (cells > MAX_CELLS || chars > MAX_CHARS || maxOf(bytes, chars * 2 + UTF16_OVERHEAD) > MAX_BYTES) break
            // Stepping by charCount counts a surrogate pair as one code point, so the cut never
            // splits it. On break, i stays before the rejected code point.
            i += Character.charCount(cp)
        }

        // The last kept code point may be the single space normalize leaves between words.
        val cut = body.substring(0, i).trimEnd(' ')
        if (cut.isEmpty()) return ""
        // Pad with spaces up to the larger of the UTF-8 length and the per-code-point size.
        val codePoints = cut.codePointCount(0, cut.length)
        val length = cut.toByteArray(Charsets.UTF_8).size
        // Example: 12 Cyrillic letters are 24 UTF-8 bytes but 12*2+2 = 26, so two spaces are
        // appended. padTo is never below length, so the repeat count is never negative.
        val padTo = maxOf(length, codePoints * 2 + UTF16_OVERHEAD)
        return cut + " ".repeat(padTo - length)
    }

    /** Collapses whitespace runs to ONE space, drops control and format characters, and trims the result. */
    private fun normalize(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            i += Character.charCount(cp)
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) {
                // Whitespace before the first kept character is dropped and each run yields one
                // space; the final trim removes a trailing one.
                if (out.isNotEmpty() && out.last() != ' ') out.append(' ')
            } else if (Character.getType(cp) != Character.CONTROL.toInt() &&
                Character.getType(cp) != Character.FORMAT.toInt()
            ) {
                out.appendCodePoint(cp)
            }
        }
        return out.toString().trim()
    }

    private fun cellWidth(cp: Int): Int = if (cp < ASCII_LIMIT) 1 else WIDE_CELLS

    private fun utf8Len(cp: Int): Int = when {
        cp < 0x80 -> 1
        cp < 0x800 -> 2
        cp < 0x10000 -> 3
        else -> 4
    }
}
