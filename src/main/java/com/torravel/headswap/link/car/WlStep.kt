/*
 * Steps listed on STATE screens, in the order WlScreenLogic builds them.
 */
package com.torravel.headswap.link.car

enum class WlStep { BT_CAR, WIFI_DIRECT, JOIN_CAR_WIFI, HOTSPOT, CAR_IN_NET, BT_BOX, WIFI_BOX, CAR_LIVE }
