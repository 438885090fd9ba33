/*
 * Filters and orders app entries for a launcher list, and checks whether a display is the active
 * one. Entries that are disabled, unexported, blank or from the app's own package are dropped.
 * Blank labels become the package name.
 */
package com.torravel.headswap.desktop

import java.text.Collator
import java.util.Locale

object DesktopAppCatalog {
    data class Entry(
        val packageName: String,
        val className: String,
        val label: String,
        val enabled: Boolean = true,
        val exported: Boolean = true,
    ) { val key: String get() = "$packageName/$className" }
    /**
     * PRIMARY collator strength makes the label sort ignore case and accents in most locales, and
     * equal labels fall back to key order so the result is stable. distinctBy keeps the first
     * entry for each package/class key.
     */
    fun select(entries: List<Entry>, ownPackage: String, locale: Locale = Locale.getDefault()): List<Entry> { val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }; return entries.asSequence().filter { it.enabled && it.exported && it.packageName.isNotBlank() && it.className.isNotBlank() && it.packageName != ownPackage }.map { it.copy(label = it.label.trim().ifEmpty { it.packageName }) }.distinctBy { it.key }.sortedWith(Comparator { a, b -> val primary = collator.compare(a.label, b.label); if (primary != 0) primary else a.key.compareTo(b.key) }).toList() }
    /**
     * A zero or negative id never owns a display, even when both ids are equal.
     */
    fun ownsDisplay(currentDisplayId: Int, activeDisplayId: Int): Boolean = currentDisplayId > 0 && currentDisplayId == activeDisplayId
}
