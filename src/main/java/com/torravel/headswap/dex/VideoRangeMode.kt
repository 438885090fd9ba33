/*
 * A three-valued setting: AUTO or one of two fixed ranges, LIMITED and FULL.
 */
package com.torravel.headswap.dex

/** Диапазон видеосигнала. */
enum class VideoRangeMode {
    AUTO,
    LIMITED,
    FULL
}
