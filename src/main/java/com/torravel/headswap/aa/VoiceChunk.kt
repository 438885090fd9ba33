/*
 * Lists the voice stream chunk sizes with their title resources. parse() turns a stored name back
 * into an entry and falls back to AUTO, whose bytes is null, for null or unknown names.
 */
package com.torravel.headswap.aa

import androidx.annotation.StringRes
import com.torravel.headswap.R

/** Размер чанка голосового потока; AUTO - без фиксированного размера. */
enum class VoiceChunk(@StringRes val titleRes: Int, val bytes: Int?) {
    AUTO(R.string.vchunk_auto, null),
    B2048(R.string.vchunk_2048, 2048),
    B1024(R.string.vchunk_1024, 1024),
    B512(R.string.vchunk_512, 512);

    companion object {
        val DEFAULT: VoiceChunk = AUTO

        fun parse(key: String?): VoiceChunk =
            entries.firstOrNull { it.name == key } ?: DEFAULT
    }
}
