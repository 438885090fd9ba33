/*
 * Tracks the displays of one active session, armed by begin with a generation and the expected
 * parent token. A parent with that token must register first, then children with distinct tokens
 * may follow. All children together must fit a pixel budget. Every lookup, resize and unregister
 * requires the owner's token. Removing the parent drops the whole set.
 */
package com.torravel.headswap.dex

import com.torravel.headswap.aa.DesktopGeometryPolicy

class DelegatedInputRegistry {
    data class Entry(val id: Int, val token: Any, val parent: Int?, var width: Int, var height: Int)
    private val displays = linkedMapOf<Int, Entry>()
    /**
     * generation 0 means no session is active. begin refuses to start until deactivate resets it.
     */
    private var generation = 0L; private var expectedParentToken: Any? = null

    fun begin(generation: Long, parentToken: Any) {
        require(generation > 0); check(this.generation == 0L) { "Предыдущий экран ещё активен" }
        this.generation = generation; expectedParentToken = parentToken; displays.clear()
    }
    fun deactivate() { generation = 0L; expectedParentToken = null; displays.clear() }
    fun registeredDisplayIds(): Set<Int> = displays.keys.toSet()
    fun registerParent(id: Int, token: Any, width: Int, height: Int) {
        requireParentGeometry(id, width, height)
        check(generation > 0 && token == expectedParentToken) { "Сеанс экрана уже завершён" }
        // The parent can only be the first entry, so the map holds at most one top-level display.
        check(displays.isEmpty()) { "Основной экран уже зарегистрирован" }; displays[id] = Entry(id, token, null, width, height)
    }
    fun registerChild(parent: Int, id: Int, token: Any, width: Int, height: Int) {
        require(id > 0) { "Основной экран телефона запрещён" }; EmbeddedDisplayPolicy.requireDimensions(width, height)
        // displays[parent]?.parent is also null when the parent is absent, so the extra membership
        // check is needed.
        check(generation > 0 && displays[parent]?.parent == null && parent in displays) { "Родительский экран недоступен" }
        // A size below 4 allows the parent plus at most three children. Reusing the parent token
        // or any child token is refused.
        check(id != parent && id !in displays && displays.size < 4 && token != expectedParentToken && displays.values.none { it.token == token }) { "Недопустимый экран виджета" }
        requireChildBudget(id, width, height); displays[id] = Entry(id, token, parent, width, height)
    }
    fun requireDisplay(id: Int, token: Any): Entry {
        require(id > 0) { "Основной экран телефона запрещён" }
        check(generation > 0) { "Сеанс экрана завершён" }
        return displays[id]?.takeIf { it.token == token } ?: error("Экран не принадлежит этому сеансу")
    }
    /**
     * A parent is checked only against native geometry, and a child against the shared budget. The
     * size is written only after the check passes.
     */
    fun resize(id: Int, token: Any, width: Int, height: Int) { val entry = requireDisplay(id, token); if (entry.parent == null) requireParentGeometry(id, width, height) else requireChildBudget(id, width, height); entry.width = width; entry.height = height }
    fun unregister(id: Int, token: Any) {
        val entry = displays[id] ?: return; check(entry.token == token) { "Неверный владелец экрана" }
        // An unknown id returns silently. Removing the parent clears all children with it.
        if (entry.parent == null) displays.clear() else displays.remove(id)
    }
    /**
     * Sums the other children's areas and leaves out id itself, so a resize does not count the old
     * size. For example, with two 800x600 children, resizing one checks against 480000 already
     * used.
     */
    private fun requireChildBudget(id: Int, width: Int, height: Int) = EmbeddedDisplayPolicy.requirePixelBudget(
        displays.values.filter { it.parent != null && it.id != id }.sumOf { it.width.toLong() * it.height }, width, height
    )
    private fun requireParentGeometry(id: Int, width: Int, height: Int) = require(id > 0 && DesktopGeometryPolicy.acceptsNative(width, height)) { "Недопустимые размеры отдельного экрана" }
}
