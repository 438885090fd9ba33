/*
 * A car-screen list row whose image, toggle and click may each be null.
 */
package com.torravel.headswap.carapp

class CarRow(
    val title: String, val texts: List<String>,
    val image: CarImage?, val toggle: CarToggle?,
    val browsable: Boolean, val number: Int, val click: CarClick?,
)
