package com.torravel.headswap.carapp

/** Кнопка в карте. type: CarColor.TYPE_* либо собственный id из CarActions. */
class CarAction(
    val title: String, val icon: CarImage?, val type: Int,
    val primary: Boolean, val enabled: Boolean, val background: CarTint?, val click: CarClick?,
)
