/*
 * Lists selectable media-stream chunk sizes, each pairing a title string resource with a byte
 * count, and maps a stored name back to an entry.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.R

/**
 * Выбор размера чанка медиа-стрима.
 *
 * [bytes]=null ⇒ AUTO: размер не задаётся явно.
 */
enum class MediaChunk(val titleRes: Int, val bytes: Int?) {
    AUTO(R.string.mchunk_auto, null),
    B4096(R.string.mchunk_4096, 4096),
    B2560(R.string.mchunk_2560, 2560),
    B2048(R.string.mchunk_2048, 2048),
    B1024(R.string.mchunk_1024, 1024);

    companion object {
        val DEFAULT = AUTO
        /**
         * Names match exactly; null or unknown names yield AUTO.
         */
        fun parse(key: String?): MediaChunk = values().find { it.name == key } ?: DEFAULT
    }
}
