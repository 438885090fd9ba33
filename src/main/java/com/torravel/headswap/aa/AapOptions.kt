package com.torravel.headswap.aa

/** Tunables for the session. */
class AapOptions(
    val host: String = "127.0.0.1",
    val port: Int = 5277,
    /** Timeout in ms before video starts. */
    val preVideoTimeoutMs: Long = 30_000L,
    /** Limits on unacknowledged video and audio frames. */
    val maxUnackedVideo: Int = 12,
    val maxUnackedAudio: Int = 30,
    val sd: AapSdOptions = AapSdOptions(),
    /** Optional supplier of the current SD options. */
    val sdProvider: (() -> AapSdOptions)? = null,
    /** Restrict TLS to version 1.2. */
    val tls12Only: Boolean = false,
    /** Request video focus. */
    val videoFocus: Boolean = true,
)
