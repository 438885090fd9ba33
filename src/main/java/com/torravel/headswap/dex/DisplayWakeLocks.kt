/*
 * Keeps chosen displays on by holding one screen wake lock per display id, built through the
 * per-display newWakeLock and kept in a map keyed by id. hold replaces any lock already kept for
 * that id, and release, retain and releaseAll drop map entries and release locks still held. The
 * companion decides whether a display should be held and formats its flags for logs.
 */
package com.torravel.headswap.dex

import android.content.Context
import android.os.PowerManager
import com.torravel.headswap.AppLog

/**
 * Держит включёнными отдельные дисплеи: на каждый displayId берётся свой wake lock.
 */
class DisplayWakeLocks(context: Context) {
    private val power = context.getSystemService(PowerManager::class.java)
    private val locks = HashMap<Int, PowerManager.WakeLock>()

    fun hold(displayId: Int) {
        // Dropping the old lock first means a repeated hold for the same id never leaves an
        // earlier lock held with no map entry.
        release(displayId)
        try {
            // newWakeLock(levelAndFlags, tag, displayId) скрыт, поэтому вызывается через рефлексию
            val create = PowerManager::class.java.getMethod(
                "newWakeLock",
                Int::class.javaPrimitiveType,
                String::class.java,
                Int::class.javaPrimitiveType,
            )
            val lock = create.invoke(
                power,
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
                "headswap:display$displayId",
                displayId,
            ) as PowerManager.WakeLock
            // Without reference counting, a single release() frees the lock however many times
            // acquire() ran.
            lock.setReferenceCounted(false)
            lock.acquire()
            locks[displayId] = lock
            AppLog.i(
                "WAKE экран $displayId удерживается включённым (wake lock по дисплею)",
                false,
            )
        } catch (e: Throwable) {
            // On any failure, including a missing hidden method, nothing is stored, so a later
            // release for this id returns at once.
            AppLog.i(
                "WAKE экран $displayId: wake lock по дисплею не взят: " +
                    "${e::class.java.simpleName}: ${e.message}",
                false,
            )
        }
    }

    fun release(displayId: Int) {
        val lock = locks.remove(displayId) ?: return
        // The entry is already out of the map, and runCatching keeps a failing release from
        // propagating.
        runCatching { if (lock.isHeld) lock.release() }
    }

    /** отпустить удержание каждого дисплея, не входящего в [alive] */
    fun retain(alive: Set<Int>) {
        // Keys are copied to a list first because release removes entries from the map being
        // iterated.
        for (id in locks.keys.toList()) if (id !in alive) release(id)
    }

    fun releaseAll() {
        for (id in locks.keys.toList()) release(id)
    }

    companion object {
        const val FLAG_OWN_DISPLAY_GROUP = 0x100
        const val FLAG_ALWAYS_UNLOCKED = 0x200

        /**
         * Удерживать дисплей, если он вне группы по умолчанию (groupId != 0);
         * без известной группы решает флаг [FLAG_OWN_DISPLAY_GROUP].
         */
        fun shouldHold(displayFlags: Int, groupId: Int? = null): Boolean =
            if (groupId != null) groupId != 0
            else displayFlags and FLAG_OWN_DISPLAY_GROUP != 0

        /**
         * Example: flags 0x300 gives "flags=0x300 ownGroup=true alwaysUnlocked=true".
         */
        fun describe(displayFlags: Int): String =
            "flags=0x${Integer.toHexString(displayFlags)} " +
                "ownGroup=${displayFlags and FLAG_OWN_DISPLAY_GROUP != 0} " +
                "alwaysUnlocked=${displayFlags and FLAG_ALWAYS_UNLOCKED != 0}"
    }
}
