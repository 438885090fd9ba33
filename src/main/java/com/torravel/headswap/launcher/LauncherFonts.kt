package com.torravel.headswap.launcher

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.torravel.headswap.R
import java.util.concurrent.ConcurrentHashMap

/**
 * Семейства шрифтов лаунчера из res/font (Golos, для моно JetBrains Mono) с весом
 * через Typeface.create. Кэш по паре моно/вес; при ошибке загрузки — системные
 * Monospace или SansSerif.
 */
object LauncherFonts {
    /**
     * Key is the weight plus 10000 for mono, so the two families never collide. For example, mono
     * 700 gives 10700 and sans 700 gives 700.
     */
    private val cache = ConcurrentHashMap<Int, FontFamily>()

    /**
     * The first result for a key is kept for the process lifetime. A fallback after a load failure
     * is cached too and never retried.
     */
    fun family(ctx: Context, mono: Boolean, weight: FontWeight): FontFamily =
        cache.getOrPut((if (mono) 10000 else 0) + weight.weight) {
            runCatching {
                val base = ctx.resources.getFont(
                    if (mono) R.font.jetbrains_mono else R.font.golos,
                )
                // Non-italic. The weight is passed as a number from 1 to 1000.
                val tf = Typeface.create(base, weight.weight, false)
                FontFamily(androidx.compose.ui.text.font.Typeface(tf))
            }.getOrDefault(if (mono) FontFamily.Monospace else FontFamily.SansSerif)
        }
}
