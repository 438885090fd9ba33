/*
 * Takes a positive display id from an event's toString text, such as "MotionEvent { action=0,
 * displayId=2 }", and throws on any text that is ambiguous or out of shape.
 */
package com.torravel.headswap.dex

internal object DisplayEventText {
    /**
     * Matches displayId only as a whole identifier; "displayIds" or "_displayId" are not counted.
     */
    private val namedField = Regex("""(?<![A-Za-z0-9_])displayId(?![A-Za-z0-9_])""")
    /**
     * Allows 1 to 10 digits with no leading zero. toIntOrNull still rejects 9999999999, which
     * overflows Int.
     */
    private val positiveDecimal = Regex("[1-9][0-9]{0,9}")

    fun readDisplayId(text: String, frameworkName: String): Int {
        check(frameworkName == "MotionEvent" || frameworkName == "KeyEvent") {
            "Unsupported input diagnostic type"
        }
        check(
            text.length in 1..4096 &&
                text.startsWith("$frameworkName { ") &&
                text.endsWith(" }"),
        ) { "Android не предоставляет проверяемый ID экрана события ввода" }
        // Exactly one whole-word displayId may appear anywhere, and the text may not contain
        // quotes or line breaks.
        check(
            '"' !in text && '\n' !in text && '\r' !in text &&
                namedField.findAll(text).count() == 1,
        ) { "Неоднозначный ID экрана события ввода" }

        // Removes "Name { " (name length + 3) and the trailing " }", splits on commas, and keeps
        // the fields whose key is displayId.
        val namedFields = text.substring(
            frameworkName.length + 3,
            text.length - 2,
        ).split(',').mapNotNull { field ->
            field.trim().substringBefore('=').trim()
                .takeIf { it == "displayId" }
                ?.let { field.trim() }
        }
        // "displayId = 2" has its key recognized but fails here, because the prefix allows no
        // space before '='.
        val field = namedFields.singleOrNull()
            ?.takeIf { it.startsWith("displayId=") }
            ?: throw IllegalStateException("Некорректное поле ID экрана события ввода")
        return field.removePrefix("displayId=")
            .takeIf { positiveDecimal.matches(it) }
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?: throw IllegalStateException("Android не назначил событию отдельный экран")
    }
}
