package com.torravel.headswap.dex

/**
 * Audio capture constants and the condition under which the process is allowed
 * to read the system's own audio.
 */
object DesktopAudioPolicy {
    const val SAMPLE_RATE = 48_000
    const val CHANNELS = 2
    /** 48 kHz stereo PCM16: 960 frames * 4 B = 20 ms. */
    const val READ_BYTES = 3_840
    /**
     * 2 channels * 2 bytes per PCM16 sample.
     */
    const val BYTES_PER_FRAME = 4
    const val PERMISSION = "android.permission.CAPTURE_AUDIO_OUTPUT"
    const val ROUTING_PERMISSION = "android.permission.MODIFY_AUDIO_ROUTING"
    const val MEDIA_CHANNEL = 6
    /** Activation argument; capture is requested only when its value is "true". */
    const val ACTIVATION_ARGUMENT = "headswap_audio"

    /**
     * Only the exact lowercase "true" counts; null, "TRUE" or "1" give false.
     */
    fun requestFromArgument(value: String?): Boolean = value == "true"

    /**
     * Every condition must hold; any single false blocks capture.
     */
    fun mayCapture(
        enabled: Boolean,
        delegated: Boolean,
        accessReady: Boolean,
        permission: Boolean,
        usb: Boolean,
        carlifeStarted: Boolean,
        routeAllowed: Boolean,
    ): Boolean =
        enabled &&
            delegated &&
            accessReady &&
            permission &&
            usb &&
            carlifeStarted &&
            routeAllowed
}
