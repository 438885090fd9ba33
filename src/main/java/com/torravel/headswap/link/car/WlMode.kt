/*
 * Five modes; CarPairing checks BOX to choose its picker title.
 */
package com.torravel.headswap.link.car

enum class WlMode { NONE, P2P, CAR_WIFI, HOTSPOT, BOX }
