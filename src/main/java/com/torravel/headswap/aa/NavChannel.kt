package com.torravel.headswap.aa

import com.torravel.headswap.R

/** Канал, в который идут подсказки навигации: VR, TTS или общий микс. DEFAULT = TTS. */
enum class NavChannel(val titleRes: Int, val subRes: Int) {
    VR(R.string.navch_vr, R.string.navch_vr_sub),
    TTS(R.string.navch_tts, R.string.navch_tts_sub),
    /** Навигация без отдельного канала, в общем миксе. */
    MIX(R.string.navch_mix, R.string.navch_mix_sub);

    /** Навигация смешивается отдельно от остального звука во всех режимах, кроме [MIX]. */
    val separateNavMix: Boolean get() = this != MIX

    companion object {
        val DEFAULT = TTS
        /**
         * A null or unknown key falls back to TTS. Matching is by constant name, so renaming VR,
         * TTS or MIX loses stored choices.
         */
        fun parse(key: String?): NavChannel = values().find { it.name == key } ?: DEFAULT
    }
}
