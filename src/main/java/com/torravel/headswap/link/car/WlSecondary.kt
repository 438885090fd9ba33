/*
 * Extra action beside the main one; BOX setup uses both non-NONE values.
 */
package com.torravel.headswap.link.car

enum class WlSecondary { NONE, ALREADY_FLASHED, RESTORE_STOCK }
