package com.torravel.headswap.carapp

/** Maneuver model: icon, type, distance, road and roundabout exit. */
class CarManeuver(
    val icon: CarImage?, val type: Int, val distance: String, val road: String,
    val roundaboutExit: Int,
)
