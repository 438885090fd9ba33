package com.torravel.headswap

import com.torravel.headswap.aa.FpsSetting

/**
 * Параметры рукопожатия Carlife и выбор FPS.
 */
object Handshake {
    /** Версия, которую сообщаю о себе. */
    const val MD_VERSION = "8.6.7"

    /** Тип MD. */
    const val MD_TYPE_CARLIFE_APP = 1

    /** Задержка перед отправкой статуса модулей. */
    const val MODULE_STATUS_DELAY_MS = 500L

    /** Страховой таймаут перед запасным стартом. */
    const val START_FALLBACK_MS = 1500L

    /** FPS, если ни настройка, ни запрос не дали годного значения. */
    const val DEFAULT_FPS = 30

    const val MIN_APPLIED_FPS = 10

    /** Можно ли слать смену частоты кадров для [fps]. */
    fun frameRateChangeAllowed(fps: Int): Boolean = fps in 3..30

    /**
     * Сборка батча начала рукопожатия: статус совпадения, сигнал связи,
     * статус экрана (если экран включён) и сведения об устройстве.
     */
    fun startBatch(screenOn: Boolean, info: DeviceInfo): List<OutCmd> {
        val list = ArrayList<OutCmd>()
        // Order is fixed. The screen status entry goes in only when screenOn, between the link
        // signal and the device info.
        list.add(OutCmd(Msg.PROTOCOL_VERSION_MATCH_STATUS, Msgs.matchStatus(1)))
        list.add(OutCmd(Msg.FOREGROUND, null))
        if (screenOn) list.add(OutCmd(Msg.SCREEN_ON, null))
        list.add(OutCmd(Msg.MD_INFO, Msgs.deviceInfo(info)))
        return list
    }

    fun moduleStatus(huMajor: Int): OutCmd = OutCmd(Msg.MODULE_STATUS, Msgs.moduleStatusList(huMajor))

    /**
     * Команды, которые отправляются в ответ на `StatisticInfo`.
     * Первая — authen-result.
     */
    fun onStatisticInfo(sendFeatureConfigRequest: Boolean): List<OutCmd> {
        val list = ArrayList<OutCmd>()
        // authen-result is always first. The feature-config request goes in only when the flag is
        // set.
        list.add(OutCmd(Msg.MD_AUTHEN_RESULT, Msgs.authenResult(true)))
        if (sendFeatureConfigRequest) list.add(OutCmd(Msg.MD_FEATURE_CONFIG_REQUEST, null))
        list.add(OutCmd(Msg.CAR_DATA_SUBSCRIBE, null))
        return list
    }

    /** Авторизация v2: random начинается с "2.0;". */
    fun isAuthV2(random: String?): Boolean = random != null && random.startsWith("2.0;")

    /** Фиксированный FPS из настройки, иначе запрошенный (1..30), иначе [DEFAULT_FPS]. */
    fun chooseFps(setting: FpsSetting, requested: Int): Int {
        // A fixed setting wins without a range check. Example: requested 0 or 45 gives 30.
        setting.fixed?.let { return it }
        return if (requested in 1..30) requested else DEFAULT_FPS
    }
}
