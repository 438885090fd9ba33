/*
 * Holds the CarLife session status in process-wide fields that other code writes and the status
 * display reads. Each field is volatile on its own, so a reader sees each one's latest value, but
 * summary() can combine values written at different moments. resetSession() returns protocol,
 * auth, video and touch to "-", while status, accessory, wireless and the head-unit fields keep
 * their values.
 */
package com.torravel.headswap

import com.torravel.headswap.aa.VideoGeometry
import com.torravel.headswap.link.car.WlStage

/**
 * Общее состояние CarLife-сессии для отображения статуса.
 */
object CarLifeState {
    @Volatile var status: String = "не запущено"
    @Volatile var accessory: String = "-"
    @Volatile var protocol: String = "-"
    @Volatile var auth: String = "-"
    @Volatile var video: String = "-"
    @Volatile var touch: String = "-"
    @Volatile var videoMode: VideoGeometry? = null
    @Volatile var densityOverride: Int = 0
    @Volatile var running: Boolean = false
    @Volatile var wirelessSession: Boolean = false
    @Volatile var huName: String? = null
    @Volatile var huCarlifeVersion: String? = null
    @Volatile var huChannel: String? = null
    @Volatile var huStatVersion: String? = null
    @Volatile var huTheme: Int? = null
    @Volatile var wireless: String? = null
    @Volatile var wlStage: WlStage = WlStage.OFF
    @Volatile var dongle: Boolean = false
    @Volatile var btProbe: String? = null
    @Volatile var carAuto: Boolean = false
    @Volatile var carNet: String = "idle"

    // сброс полей, относящихся к текущей сессии
    fun resetSession() { protocol = "-"; auth = "-"; video = "-"; touch = "-" }

    /**
     * Builds one line per text field, in a fixed order.
     */
    fun summary(): String {
        // When wireless is null, the wireless line is left out entirely rather than shown empty.
        val wire = wireless?.let { "\nбеспровод: $it" } ?: ""
        return "статус: $status" +
               "\nаксессуар: $accessory" +
               "\nпротокол: $protocol" +
               "\nauth: $auth" +
               "\nвидео: $video" +
               "\nтач: $touch" + wire
    }
}
