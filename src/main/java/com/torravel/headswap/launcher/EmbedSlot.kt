/*
 * Holds the mutable state of one embed, shared between Compose UI and other threads. Status,
 * car-host, fullscreen and texture generation sit in Compose state, so writes recompose readers,
 * and their setters drop unchanged values. Fields marked volatile are visible across threads
 * without locking, while lock guards texture checks.
 */
package com.torravel.headswap.launcher

import android.graphics.SurfaceTexture
import android.os.Binder
import android.view.Surface

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.torravel.headswap.AppLog

import kotlin.collections.ArrayDeque

/** Mutable per-embed shared state. Status, car-host, fullscreen and texture generation
 * are Compose state so the UI recomposes on change; the rest are plain fields. */
class EmbedSlot(val name: String) {

    private var statusState by mutableStateOf(EmbedStatus.IDLE)
    var status: EmbedStatus
        get() = statusState
        set(v) {
            // Returning early on an equal value skips both the log line and a state write, so
            // repeated sets cause no recomposition.
            if (v == statusState) return
            AppLog.i("EMBED $name: статус $statusState -> $v", false)
            statusState = v
        }

    private var carHostState by mutableStateOf(false)
    var carHost: Boolean
        get() = carHostState
        set(v) {
            // Unlike status and fullscreen, car-host changes are written without logging.
            if (v != carHostState) carHostState = v
        }

    private var fullscreenState by mutableStateOf(false)
    var fullscreen: Boolean
        get() = fullscreenState
        set(v) {
            if (v == fullscreenState) return
            // The log reads pkg, so it shows the package of the current wantKey, or null when none
            // is set.
            AppLog.i("EMBED $name: полноэкранный режим ${if (v) "включён" else "выключен"} pkg=$pkg", false)
            fullscreenState = v
        }

    /** Package part of [wantKey] (`pkg/cls`). */
    val pkg: String? get() = wantKey?.substringBefore('/')

    var seenTop = false

    var createdAt = 0L

    var launchedKey: String? = null
    var launchedAt = 0L
    var attempts = 0

    @Volatile var backAt = 0L
    var stale = false
    var dropped = 0

    /**
     * EmbedSurfaceListener synchronizes on this monitor when it compares a destroyed texture with
     * texture.
     */
    val lock = Any()
    @Volatile var wantW = 0
    @Volatile var wantH = 0
    @Volatile var fullW = 0
    @Volatile var fullH = 0
    @Volatile var geomW = 0
    @Volatile var geomH = 0
    var geomDpi = 0

    /** -1 while unset. */
    var handle = -1

    var recheck = false

    @Volatile var touchBlocked = false
    @Volatile var interactive = false
    @Volatile var wantKey: String? = null
    var token: Binder? = null
    val watchToken = Any()
    var lastPacket: TouchPacket? = null
    var touchDown = false

    var textureGen by mutableStateOf(0)

    val fullscreenToken = Any()
    val fullscreenTracker = FullscreenApp.Tracker()

    /** -1 while unset. */
    var textureDisplay = -1

    /** -1 while unset. */
    var leaseDisplay = -1
    val touchQueue = ArrayDeque<TouchPacket>()

    var scheduled = false

    /** -2 until a state has been recorded. */
    var lastState = -2

    var surface: Surface? = null

    /**
     * Compared by identity on destruction: the listener lets a SurfaceTexture be released only
     * when this field no longer references it.
     */
    var texture: SurfaceTexture? = null

}
