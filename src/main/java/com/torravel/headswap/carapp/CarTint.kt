/*
 * Value holder for an int type and two int colors, compared by value.
 */
package com.torravel.headswap.carapp

data class CarTint(val type: Int, val color: Int, val colorDark: Int)
