/*
 * Names an app component by package and class, and round-trips it through "pkg/cls" text.
 */
package com.torravel.headswap.launcher

data class AppRef(val pkg: String, val cls: String) {
    /** Стабильный ключ "pkg/cls". */
    val key: String get() = "$pkg/$cls"

    companion object {
        /** "pkg/Class" → AppRef; битая запись → null. */
        fun parse(key: String): AppRef? {
            val i = key.indexOf('/')
            // An empty package or class gives null; "a/b/c" splits into "a" and "b/c".
            if (i <= 0 || i == key.length - 1) return null
            return AppRef(key.substring(0, i), key.substring(i + 1))
        }
    }
}
