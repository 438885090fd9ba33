package com.torravel.headswap.aa

/** Service-discovery options. */
data class AapSdOptions(
    val resolution: String = "1280x720",
    val fps: Int = 30,
    val density: Int = 160,
    val marginW: Int = 0,
    val marginH: Int = 0,
    val marginsAtBottom: Boolean = false,
    val mic: Boolean = true,
    val vehicleType: Int? = null,
    val fullAudio: Boolean = false,
    val extraServices: Boolean = true,
    val vehicleId: String = "headlessunit-001",
    val carMake: String? = null,
)
