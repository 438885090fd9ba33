/*
 * Keeps the launcher's notification list, the current heads-up and the shade state as
 * Compose-observable state, fed by the notification listener through sync, post and removed. Every
 * path that feeds the list keeps it ordered and capped through NotificationsLogic, and drops a
 * heads-up or expanded key whose item has gone. Visible screens are counted by screenShown and
 * screenGone. When the count falls to zero, the heads-up is cleared and the shade is closed.
 */
package com.torravel.headswap.launcher

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.torravel.headswap.AppLog
import com.torravel.headswap.notify.HeadswapNotificationListener

object NotificationsRepo {
    var items: List<NotifItem> by mutableStateOf(emptyList())
        private set
    var headsUp: HeadsUp? by mutableStateOf(null)
        private set
    var shadeOpen: Boolean by mutableStateOf(false)
        private set
    var expandedKey: String? by mutableStateOf(null)
        private set

    /**
     * Setting the same value does nothing. Turning it off wipes all state, and turning it back on
     * asks the listener for a fresh sync.
     */
    @Volatile
    var enabled: Boolean = true
        set(on) {
            if (field == on) return
            field = on
            if (on) {
                HeadswapNotificationListener.resync()
            } else {
                items = emptyList()
                headsUp = null
                shadeOpen = false
                expandedKey = null
            }
        }

    /**
     * Increments for each new heads-up, so endHeadsUp can ignore a timeout that belongs to an
     * older one.
     */
    private var seq = 0
    /**
     * Number of visible screens. The heads-up decision depends on it being above zero, and
     * screenGone never lets it drop below zero.
     */
    private var screens = 0

    fun screenShown() { screens++ }

    fun screenGone() {
        screens = maxOf(0, screens - 1)
        if (screens == 0) {
            headsUp = null
            closeShade()
        }
    }

    fun configure(ctx: Context) {
        enabled = LauncherPrefs(ctx).notifications
    }

    // Полное состояние от системы.
    fun sync(fresh: List<NotifItem>) {
        if (!enabled) return
        val byKey = fresh.associateBy { it.key }
        val entries = NotificationsLogic.sorted(fresh.map { it.entry })
            .take(NotificationsLogic.MAX_ITEMS)
        // Items are rebuilt by key in sorted order. If fresh holds duplicate keys, associateBy
        // keeps the last item for each key.
        items = entries.mapNotNull { byKey[it.key] }
        if (headsUp != null && items.none { it.key == headsUp?.item?.key }) headsUp = null
        if (expandedKey != null && items.none { it.key == expandedKey }) expandedKey = null
        if (items.isEmpty()) shadeOpen = false
        AppLog.i("NOTIFY список: ${items.size}", false)
    }

    fun post(item: NotifItem) {
        if (!enabled) return
        val wasOnTop = items.firstOrNull { it.key == item.key }
        // Item is appended last, so its new version replaces any older item with the same key in
        // byKey.
        val byKey = (items + item).associateBy { it.key }
        val entries = NotificationsLogic.upsert(items.map { it.entry }, item.entry)
        items = entries.mapNotNull { byKey[it.key] }
        // The previous entry for this key, or null for a new key, lets shouldHeadsUp compare old
        // with new.
        if (NotificationsLogic.shouldHeadsUp(wasOnTop?.entry, item.entry, false, shadeOpen, screens > 0)) {
            headsUp = HeadsUp(item, ++seq)
            AppLog.i("NOTIFY язычок: ${item.entry.pkg}", false)
        } else if (headsUp?.item?.key == item.key) {
            // Without a new heads-up, an already showing heads-up for this key still gets the new
            // content.
            headsUp = HeadsUp(item, headsUp!!.seq)     // обновить содержимое, сохранив seq
        }
    }

    fun removed(key: String) {
        if (items.none { it.key == key }) return
        items = items.filterNot { it.key == key }
        if (headsUp?.item?.key == key) headsUp = null
        if (expandedKey == key) expandedKey = null
        if (items.isEmpty()) shadeOpen = false
    }

    fun dismiss(key: String) {                    // убрать и в Android
        HeadswapNotificationListener.cancel(listOf(key))
        removed(key)
    }

    fun clearAll() {
        val k = items.map { it.key }
        AppLog.i("NOTIFY очистить: ${k.size}", false)
        HeadswapNotificationListener.cancel(k)
        items = emptyList(); headsUp = null; expandedKey = null; shadeOpen = false
    }

    /**
     * Clears only when seq still matches. For example, endHeadsUp(3) after heads-up 4 was posted
     * leaves 4 showing.
     */
    fun endHeadsUp(seq: Int) { if (headsUp?.seq == seq) headsUp = null }

    fun openShade(expand: String? = null) {
        if (items.isEmpty()) return
        shadeOpen = true
        headsUp = null
        // An expand key that is not in items becomes null.
        expandedKey = expand?.takeIf { key -> items.any { it.key == key } }
    }

    fun closeShade() { shadeOpen = false; expandedKey = null }

    fun toggleExpanded(key: String) { expandedKey = if (expandedKey == key) null else key }

    fun launchRef(pkg: String): AppRef? =
        LauncherModel.catalog.firstOrNull { it.packageName == pkg }
            ?.let { AppRef(it.packageName, it.className) }

    fun open(item: NotifItem) {
        // If no catalog app has this package, nothing happens, and the item is not dismissed
        // either.
        val ref = launchRef(item.entry.pkg) ?: return
        dismiss(item.key); closeShade(); LauncherActions.openApp(ref)
    }
}
