package com.torravel.headswap.ui

/**
 * A snapshot of the connection state the UI reads, built once and passed down
 * rather than re-read per section.
 */
class Inputs(
    val bridgeRunning: Boolean,
    val aaStatus: String,
    val protocolKnown: Boolean,
    /** Whether the server is running; null when unknown or not applicable. */
    val serverRunning: Boolean? = null,
    val ended: Boolean,
    val graceLeftS: Int,
    val graceTotalS: Int,
    val usbAudio: Boolean,
    val setupError: UiText? = null,
    val videoRes: String = "1280×720",
    val wireless: Boolean = false,
    val refusedForMs: Long = 0L,
    /** The number of hangs counted against [refusedForMs]. */
    val versionHangs: Int = 0,
    val serverWorked: Boolean = false,
    val refusedFresh: Boolean = false,
    /** True while Server's test is currently running. */
    val serverChecking: Boolean = false,
)
