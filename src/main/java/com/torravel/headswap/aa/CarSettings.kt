package com.torravel.headswap.aa

/**
 * Настройки AA, которые пресет автомобиля применяет одним тапом ([AaPrefs.applyCar]).
 * [desktopFps] = null — fps рабочего стола не трогается; [limitedRange] — видео в ограниченном диапазоне.
 */
data class CarSettings(
    val transcode: Boolean = false,
    val videoMode: VideoMode = VideoMode.DEFAULT,
    val aaDensity: Int = 0,
    val fps: FpsSetting = FpsSetting.DEFAULT,
    val musicRate: MusicRate = MusicRate.DEFAULT,
    val desktopFps: FpsSetting? = null,
    val limitedRange: Boolean = false,
)
