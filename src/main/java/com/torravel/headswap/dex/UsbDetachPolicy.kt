/*
 * Confirms a detach only for an owned session whose accessory presence is known false, and treats
 * null as unknown.
 */
package com.torravel.headswap.dex

object UsbDetachPolicy {
    fun confirmedDetached(ownedUsbSession: Boolean, accessoryPresent: Boolean?): Boolean =
        ownedUsbSession && accessoryPresent == false
}
