package com.torravel.headswap.ui

import android.content.Context

/**
 * A piece of user-facing text that is either a string resource (plus format args and a
 * plural count) or an already-final raw string. Formatting happens at render time, and
 * nested UiText args are resolved against the same context.
 */
sealed class UiText {

    data class Res(val id: Int, val args: List<Any> = emptyList()) : UiText()
    /**
     * Args default to the count alone, so a plural whose only placeholder is the quantity needs no
     * extra args.
     */
    data class Plural(val id: Int, val count: Int, val args: List<Any> = listOf(count)) : UiText()
    data class Raw(val text: String) : UiText()

    fun get(ctx: Context): String = when (this) {
        is Res -> if (args.isEmpty()) ctx.getString(id) else ctx.getString(id, *args.map { resolve(it, ctx) }.toTypedArray())
        is Plural -> ctx.resources.getQuantityString(id, count, *args.map { resolve(it, ctx) }.toTypedArray())
        is Raw -> text
    }

    companion object {
        fun res(id: Int, vararg args: Any): UiText = Res(id, args.toList())
        fun raw(text: String): UiText = Raw(text)

        /**
         * Only UiText args are rendered; everything else reaches the formatter unchanged.
         */
        private fun resolve(a: Any?, ctx: Context): Any? = if (a is UiText) a.get(ctx) else a
    }
}
