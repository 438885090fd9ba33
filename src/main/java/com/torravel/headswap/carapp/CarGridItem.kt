/*
 * A car-screen grid cell with an optional image and click action.
 */
package com.torravel.headswap.carapp

class CarGridItem(val title: String, val text: String, val image: CarImage?, val loading: Boolean, val click: CarClick?)
