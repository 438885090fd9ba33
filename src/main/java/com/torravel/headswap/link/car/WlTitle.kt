package com.torravel.headswap.link.car

/** Screen title as a variant. */
enum class WlTitle { WAITING_CAR, CONNECTED, CONNECTING, HOTSPOT_OFF, NO_BOX_WIFI }
