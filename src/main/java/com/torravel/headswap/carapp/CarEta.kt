package com.torravel.headswap.carapp

/** The formatted parts of the navigation ETA: arrival time, remaining time and distance. */
class CarEta(val arrival: String, val time: String, val distance: String, val timeColor: CarTint?)
