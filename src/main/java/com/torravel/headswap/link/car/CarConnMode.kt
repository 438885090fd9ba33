package com.torravel.headswap.link.car

/** How the stored car was last connected; UNKNOWN until it is known. */
enum class CarConnMode { UNKNOWN, P2P, CAR_WIFI, HOTSPOT, BOX }
