package com.torravel.headswap.aa

/** Пресет эквалайзера; [CUSTOM] — полосы, заданные вручную. */
enum class EqPreset {
    FLAT, BASS, VOCAL, ROCK, ELECTRONIC, CUSTOM;

    companion object {
        fun parse(key: String?): EqPreset = entries.firstOrNull { it.name == key } ?: FLAT
    }
}
