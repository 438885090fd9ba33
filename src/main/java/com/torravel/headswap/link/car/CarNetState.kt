package com.torravel.headswap.link.car

/** State of the car's Wi-Fi request in [CarNetwork]. */
enum class CarNetState { IDLE, REQUESTING, AVAILABLE, UNAVAILABLE }
