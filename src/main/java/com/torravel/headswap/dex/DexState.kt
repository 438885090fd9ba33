/*
 * Shares the desktop session's status across threads, with every field volatile so writes are seen
 * at once.
 */
package com.torravel.headswap.dex

object DexState {
    @Volatile var running = false
    @Volatile var status = "Рабочий стол не запущен"
    @Volatile var error: String? = null
    @Volatile var displayId = -1
    @Volatile var desktopSession = false
}
