package com.torravel.headswap

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import androidx.core.graphics.createBitmap
import com.torravel.headswap.aa.AaBridgeCore
import com.torravel.headswap.aa.AaMeta
import java.io.ByteArrayOutputStream
import kotlin.math.cos
import kotlin.math.sin

/**
 * Sizes image metadata (album-art thumbnail, turn-arrow graphic) to a byte budget.
 */
object MetaImages {
    /** Default ceiling for an album-art blob. */
    const val MAX_BYTES = 30 * 1024

    /** Tighter album-art ceiling. */
    const val MAX_BYTES_16K = 16 * 1024

    /** Artwork side lengths to try, biggest first. */
    private const val ART_SIDE = 256
    private const val ART_SMALL = 160

    /**
     * Picks the highest quality that satisfies `encode(q).size < maxBytes`,
     * scanning from quality 90 down to 10 in steps of 10. Returns the first — i.e.
     * highest-quality — result that fits, or null if even the lowest quality doesn't fit.
     * Takes the encoder as a parameter, so it does not need an Android `Bitmap`.
     */
    internal fun fitQuality(maxBytes: Int, encode: (Int) -> ByteArray): ByteArray? {
        for (q in 90 downTo 10 step 10) {
            // The first fit wins, so there are at most nine encode calls, from 90 down to 10.
            encode(q).takeIf { it.size < maxBytes }?.let { return it }
        }
        return null
    }

    /**
     * Resized JPEG for [MediaMetadata.METADATA_KEY_ALBUM_ART], staying under [maxBytes]: for
     * each side length, biggest first, it tries JPEG qualities from high to low and returns the
     * first result that fits, or null if none does.
     */
    fun albumJpeg(src: ByteArray, maxBytes: Int = MAX_BYTES): ByteArray? {
        // If the bytes don't decode, this returns null before any bitmap exists, so there is
        // nothing to recycle.
        val decoded = BitmapFactory.decodeByteArray(src, 0, src.size) ?: return null
        try {
            for (side in intArrayOf(ART_SIDE, ART_SMALL)) {
                val working =
                    if (decoded.width > side || decoded.height > side)
                        // Either side over the limit gives a square side×side copy (300×200
                        // becomes 256×256, then 160×160). Smaller images keep their own size.
                        Bitmap.createScaledBitmap(decoded, side, side, true)
                    else decoded
                try {
                    // Composite onto black: PNG/WebP album art has transparency that JPEG can't keep.
                    val opaque = createBitmap(working.width, working.height)
                    val canvas = Canvas(opaque)
                    // Black goes down first so transparent pixels end up black instead of
                    // undefined in the JPEG.
                    canvas.drawColor(Color.BLACK)
                    canvas.drawBitmap(working, 0f, 0f, null)
                    var fitted: ByteArray? = null
                    for (q in 90 downTo 10 step 10) {
                        val out = compress(opaque, Bitmap.CompressFormat.JPEG, q)
                        // The check is strict, so output of exactly maxBytes is rejected, the same
                        // rule as fitQuality.
                        if (out.size < maxBytes) {
                            fitted = out
                            break
                        }
                    }
                    opaque.recycle()
                    if (fitted != null) return fitted
                } finally {
                    // Only the scaled copy is recycled here, because the outer finally recycles
                    // decoded once.
                    if (working !== decoded) working.recycle()
                }
            }
            // This is reached only when even 160 px at quality 10 is at or over the budget.
            return null
        } finally {
            decoded.recycle()
        }
    }

    /**
     * Builds the PNG glyph for the next-turn icon: the shape chosen by [AaMeta.glyph] for
     * [nextTurn], drawn as a dark outline pass under a white pass on a 128 px canvas.
     */
    fun turnIcon(nextTurn: Int): ByteArray {
        val icon = createBitmap(ICON, ICON)
        val cv = Canvas(icon)
        val g = AaMeta.glyph(nextTurn)

        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = 22f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
            color = Color.argb(200, 0, 0, 0)
        }
        val stroke = Paint(outline).apply { strokeWidth = 14f; color = Color.WHITE }
        val headStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL_AND_STROKE; strokeWidth = 8f
            strokeJoin = Paint.Join.ROUND; color = Color.argb(200, 0, 0, 0)
        }
        val headFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = Color.WHITE }

        // Each dark pass goes under its white pass. The 22 px outline shows 4 px on each side of
        // the 14 px white line, and the 8 px head stroke leaves a 4 px rim around the fill.
        fun both(d: Path, h: Path?) {
            cv.drawPath(d, outline); if (h != null) cv.drawPath(h, headStroke)
            cv.drawPath(d, stroke); if (h != null) cv.drawPath(h, headFill)
        }

        when (g.kind) {
            AaMeta.GlyphKind.ARROW -> {
                // Stem up to an elbow, then a turn segment along the glyph's angle.
                val elbow = PointF(64f, 66f)
                val (tx, ty) = dir(elbow, g.angle, 38f)
                val stem = Path().apply { moveTo(64f, 116f); lineTo(elbow.x, elbow.y); lineTo(tx, ty) }
                both(stem, head(tx, ty, g.angle))
            }
            AaMeta.GlyphKind.U_TURN -> {
                val stem = Path().apply {
                    // The arc starts at (80,56) on a radius-20 circle centred at (60,56). It
                    // sweeps counter-clockwise over the top to (40,56), so the path forms an
                    // inverted U.
                    moveTo(80f, 116f); lineTo(80f, 56f); arcTo(RectF(40f, 36f, 80f, 76f), 0f, -180f)
                    lineTo(40f, 80f)
                }
                both(stem, head(40f, 92f, 180))
            }
            // Both ring kinds draw the same picture.
            AaMeta.GlyphKind.RING, AaMeta.GlyphKind.RING_OUT -> {
                val ring = Path().apply { addCircle(64f, 58f, 22f, Path.Direction.CW) }
                cv.drawPath(ring, outline); cv.drawPath(ring, stroke)
                val entry = PointF(64f, 80f)
                both(Path().apply { moveTo(64f, 118f); lineTo(entry.x, entry.y) }, null)
                // This is the ring point at 45°, using the dir convention: about (79.6, 42.4).
                val exit = PointF(64f + 22f * sin(Math.toRadians(45.0)).toFloat(),
                                  58f - 22f * cos(Math.toRadians(45.0)).toFloat())
                val (tx, ty) = dir(exit, 45, 26f)
                val out = Path().apply { moveTo(exit.x, exit.y); lineTo(tx, ty) }
                both(out, head(tx, ty, 45))
            }
            AaMeta.GlyphKind.DEST -> {
                // Map pin: round bowl tapering to a point, with a hole near the top.
                val pin = Path().apply {
                    moveTo(64f, 116f); lineTo(38f, 64f)
                    // The arc starts at 150° on a radius-30 circle around (64,44), at about
                    // (38,59), and ends at 30°, about (90,59). close() joins it back to the tip at
                    // (64,116).
                    arcTo(RectF(34f, 14f, 94f, 74f), 150f, 240f); close()
                }
                cv.drawPath(pin, headStroke); cv.drawPath(pin, headFill)
                // This dark disc sits on the white fill to form the pin's hole.
                cv.drawCircle(64f, 44f, 11f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(220, 0, 0, 0) })
            }
            AaMeta.GlyphKind.START -> {
                val line = Path().apply { moveTo(64f, 116f); lineTo(64f, 40f) }
                both(line, head(64f, 40f, 0))
                // The dot is drawn after the stem so it stays on top.
                cv.drawCircle(64f, 112f, 10f, headFill)     // small origin dot at the bottom
            }
        }

        // PNG is lossless; Android's encoder reads the quality as how little to compress (100 stores the
        // 64 KiB of pixels as they are, past a CarLife command's 16-bit length), so 0 packs it smallest.
        val png = compress(icon, Bitmap.CompressFormat.PNG, 0)
        icon.recycle()
        return png
    }

    // Point `len` away from `p` along `angle` (0 = up, clockwise positive), in y-down screen coords.
    private fun dir(p: PointF, angle: Int, len: Float): Pair<Float, Float> {
        val r = Math.toRadians(angle.toDouble())
        // For example, angle 0 gives (x, y−len), straight up, and angle 90 gives (x+len, y).
        return p.x + sin(r).toFloat() * len to p.y - len * cos(r).toFloat()
    }

    // A small arrowhead near (x,y) pointing along `angle`.
    private fun head(x: Float, y: Float, angle: Int): Path {
        val r = Math.toRadians(angle.toDouble())
        val ux = sin(r).toFloat(); val uy = -cos(r).toFloat()   // along travel
        val px = -uy; val py = ux                               // perpendicular
        // At (64,40) with angle 0, the tip is at (64,24) and the base corners are at (44,46) and
        // (84,46).
        val back = 6f; val tip = 16f; val l = 20f
        val bx = x - back * ux; val by = y - back * uy
        return Path().apply {
            moveTo(x + tip * ux, y + tip * uy)
            lineTo(bx + l * px, by + l * py)
            lineTo(bx - l * px, by - l * py)
            close()
        }
    }

    private fun compress(b: Bitmap, f: Bitmap.CompressFormat, q: Int): ByteArray {
        val stream = ByteArrayOutputStream()
        b.compress(f, q, stream)
        return stream.toByteArray()
    }

    private const val ICON = 128

    /**
     * Resolve the effective album-art ceiling: 12,000 bytes when [mazda20622111] is set,
     * [MAX_BYTES_16K] when [art16k] is set, and [MAX_BYTES] otherwise.
     */
    fun artLimit(art16k: Boolean, mazda20622111: Boolean): Int = when {
        // This flag takes precedence over art16k when both are set.
        mazda20622111 -> AaBridgeCore.MAZDA_20622111_ART_BYTES
        art16k -> MAX_BYTES_16K
        else -> MAX_BYTES
    }
}
