/*
 * Declares nine constants with no fields or behaviour.
 */
package com.torravel.headswap.link.car

enum class WlMain {
    NONE, PICK_CAR, PICK_BOX, FLASH_BOX, SAVE_NET, WAIT_WIFI, CONNECT_BOX, HOTSPOT_ON, OPEN_WIFI,
}
