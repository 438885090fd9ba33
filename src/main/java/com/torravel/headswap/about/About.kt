/*
 * Supplies the data for an about view: a list of authors, a list of open-source components, and
 * the license text for each component. Each component names a license file under assets/licenses.
 * readText loads that file and reflow turns its hard-wrapped lines into paragraphs. reflow relies
 * only on its two regex fields and keeps no state between calls.
 */
package com.torravel.headswap.about

import android.content.Context
import com.torravel.headswap.R

object About {

    /**
     * Asset file names shared by several entries in licenses below.
     */
    private const val GPL      = "GPL-3.0.txt"
    private const val APACHE   = "Apache-2.0.txt"

    /** Полный текст лицензии из assets/licenses; при ошибке — пустая строка. */
    fun readText(ctx: Context, asset: String): String = try {
        // Any exception, including a missing asset, yields "", and reflow then returns "" as well.
        ctx.assets.open("licenses/$asset").bufferedReader().use { it.readText() }
    } catch (e: Exception) { "" }

    /** Склеивает строки абзаца в одну; пустые строки разделяют абзацы,
        линии-разделители заменяются на «———», списковые метки и отступы начинают новый абзац. */
    fun reflow(raw: String): String {
        // Finished paragraphs go here; an "" entry stands for a blank line between paragraphs.
        val out = ArrayList<String>()
        val buf = StringBuilder()

        // Moves the paragraph being built into out and clears the builder so the next paragraph
        // can be collected.
        fun flush() {
            if (buf.isNotEmpty()) out.add(buf.toString())
            buf.setLength(0)
        }

        // Only the first line of a run of deeply indented lines starts a new block; the lines
        // after it are joined to that block.
        var prevIndented = false
        for (line in raw.replace("\r\n", "\n").split('\n')) {
            val t = line.trim()
            // Eight or more leading whitespace characters count as indented, and a tab counts as
            // one character.
            val indented = line.length - line.trimStart().length >= 8

            if (t.isEmpty()) {
                flush()
                // Adds at most one separator: none at the start and none after a rule, so runs of
                // empty lines collapse into one.
                if (out.isNotEmpty() && out.last().isNotEmpty()) out.add("")
                prevIndented = false
                continue
            }
            if (t.matches(RULE)) {
                flush()
                out.add("———")
                prevIndented = false
                continue
            }
            // LIST_MARK is tested on the untrimmed line; its \s* lets indented markers such as "
            // (a) " still match.
            val newBlock = LIST_MARK.containsMatchIn(line) || (indented && !prevIndented)
            if (buf.isNotEmpty() && newBlock) flush()
            if (buf.isNotEmpty()) buf.append(' ')
            buf.append(t)
            prevIndented = indented
        }
        flush()
        // For example, "a\nb\n\nc" gives out = ["a b", "", "c"], which joins to "a b\n\nc".
        return out.joinToString("\n").trim()
    }

    /**
     * Matches lines made only of four or more of - = _ *, such as "====".
     */
    private val RULE = Regex("^[-=_*]{4,}$")
    /**
     * Matches an optional "(", one or two letters or digits, then "." or ")", or any run of digits
     * followed by "."; either form must be followed by whitespace, as in "(a) " or "12. ".
     */
    private val LIST_MARK = Regex("^\\s*(\\(?[0-9A-Za-z]{1,2}[.)]|[0-9]+\\.)\\s")

    val authors = listOf(
        Author(R.string.about_author_yegor, "@ivan_example"),
        Author(R.string.about_author_ildar, "@sam_sample"),
    )

    /**
     * The last field of each entry is the asset name passed to readText.
     */
    val licenses = listOf(
        OpenSource("Headswap",              null,     "Ivan, Sam Sample",                        "GPL-3.0",            "https://code.example/ivan/headswap",           GPL),
        OpenSource("headswap_desk",         null,     "Sam Sample",                              "GPL-3.0",            "https://code.example/sam/headswap_desk",       GPL),
        OpenSource("Kadb",                  "2.1.5",  "Flyfish Studio and contributors",         "Apache-2.0",         "https://github.com/flyfishxu/Kadb",            APACHE),
        OpenSource("spake2-java",           "1.1.1",  "Muntashir Al-Islam",                      "GPL-3.0",            "https://github.com/Flyfish233/spake2-java",    GPL),
        OpenSource("curve25519-elisabeth, ed25519-elisabeth",
                                            "0.1.0",  "Jack Grigg",                              "MIT, BSD-3-Clause",  "https://github.com/cryptography-cafe/curve25519-elisabeth", "MIT-Elisabeth.txt"),
        OpenSource("Bouncy Castle",         "1.86",   "The Legion of the Bouncy Castle Inc.",    "MIT",                "https://www.bouncycastle.org",                 "MIT-BouncyCastle.txt"),
        OpenSource("Okio",                  "3.18.2", "Square, Inc.",                            "Apache-2.0",         "https://github.com/square/okio",               APACHE),
        OpenSource("AndroidHiddenApiBypass","6.1",    "LSPosed",                                 "Apache-2.0",         "https://github.com/LSPosed/AndroidHiddenApiBypass", APACHE),
        OpenSource("Jetpack Compose, AndroidX","1.9.4","The Android Open Source Project",        "Apache-2.0",         "https://developer.android.com/jetpack/androidx", APACHE),
        OpenSource("kotlinx.coroutines, Kotlin","1.11.0","JetBrains",                            "Apache-2.0",         "https://github.com/Kotlin/kotlinx.coroutines", APACHE),
        OpenSource("JSpecify",              "1.0.0",  "JSpecify contributors",                   "Apache-2.0",         "https://jspecify.dev",                         APACHE),
        OpenSource("Golos Text",            null,     "The Golos Text Project Authors",          "SIL OFL 1.1",        "https://github.com/googlefonts/golos-text",    "OFL-GolosText.txt"),
        OpenSource("JetBrains Mono",        null,     "The JetBrains Mono Project Authors",      "SIL OFL 1.1",        "https://github.com/JetBrains/JetBrainsMono",   "OFL-JetBrainsMono.txt"),
    )
}
