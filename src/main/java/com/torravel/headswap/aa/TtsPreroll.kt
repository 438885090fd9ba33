package com.torravel.headswap.aa

import com.torravel.headswap.R

/** TTS preroll setting: [ms] is a fixed preroll in milliseconds, null means automatic.
 */
enum class TtsPreroll(val titleRes: Int, val ms: Int?) {
    /** Automatic preroll. Default. */
    AUTO(R.string.tpreroll_auto, null),
    MS0(R.string.tpreroll_0,   0),
    MS100(R.string.tpreroll_100, 100),
    MS200(R.string.tpreroll_200, 200),
    MS400(R.string.tpreroll_400, 400);

    companion object {
        val DEFAULT: TtsPreroll = AUTO
        /**
         * A null, empty or unrecognised key falls back to DEFAULT, so parsing never throws.
         */
        fun parse(key: String?): TtsPreroll = entries.firstOrNull { it.name == key } ?: DEFAULT
    }
}
