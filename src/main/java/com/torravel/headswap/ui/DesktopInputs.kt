package com.torravel.headswap.ui

/** Снимок состояния для [DesktopHomeLogic.compute], собранный [DesktopHomeStatus]. */
class DesktopInputs(
    val activationReady: Boolean,
    val needUsbDebug: Boolean,
    val paired: Boolean,
    val error: String?,
    val bridgeRunning: Boolean,
    val wireless: Boolean,
    val recovering: Boolean,
    val status: String,
    val desktopRunning: Boolean,
    val desktopName: String,
    val videoRes: String,
    val usbAudio: Boolean,
)
