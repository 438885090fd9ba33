package com.torravel.headswap.link.car

/** What a Bluetooth ACL change of the stored car asks of BridgeService ([WlPolicy.aclCmd]). */
enum class AclCmd(val action: String) {
    CAR_AUTO("com.torravel.headswap.WIFI_B_AUTO"),
    CAR_AUTO_OFF("com.torravel.headswap.WIFI_B_AUTO_OFF"),
    BOX_AUTO("com.torravel.headswap.BOX_AUTO"),
}
