package com.torravel.headswap.aa

import android.content.Context
import android.content.SharedPreferences

/** Настройки AA-моста в SharedPreferences "aa". Перечисления хранятся по имени (ключу), неизвестное значение даёт умолчание. */
class AaPrefs(ctx: Context) {
    private val sp: SharedPreferences = ctx.getSharedPreferences("aa", Context.MODE_PRIVATE)

    private fun bool(key: String, def: Boolean) = sp.getBoolean(key, def)
    private fun putBool(key: String, v: Boolean) = sp.edit().putBoolean(key, v).apply()
    private fun int(key: String, def: Int) = sp.getInt(key, def)
    private fun putInt(key: String, v: Int) = sp.edit().putInt(key, v).apply()
    private fun str(key: String): String? = sp.getString(key, null)
    private fun putStr(key: String, v: String?) = sp.edit().putString(key, v).apply()

    /** Набор сертификата head unit (см. [AapCerts.SETS]). */
    var certSet: String
        get() = str("certSet") ?: AapCerts.SETS.first()
        set(v) = putStr("certSet", v)

    var bridgeMode: BridgeMode
        get() = BridgeMode.parse(str("bridgeMode"))
        set(v) = putStr("bridgeMode", v.key)

    var carPreset: CarPreset?
        get() = CarPreset.parse(str("carPreset"))
        set(v) = putStr("carPreset", v?.name)

    /** Марка выбранного автомобиля для vehicle info AA; null без пресета. */
    val carMake: String? get() = carPreset?.make

    /** Текущие значения тех настроек, что задаёт пресет (fps рабочего стола живёт в DexPrefs). */
    val carSettings: CarSettings
        get() = CarSettings(transcode, videoMode, aaDensity, fpsSetting, musicRate,
            limitedRange = carPreset?.settings?.limitedRange == true)

    /** Запоминает [preset] и применяет его настройки AA. */
    fun applyCar(preset: CarPreset) {
        val s = preset.settings
        carPreset = preset
        transcode = s.transcode
        videoMode = s.videoMode
        aaDensity = s.aaDensity
        fpsSetting = s.fps
        musicRate = s.musicRate
    }

    var transcode: Boolean
        get() = bool("transcode", false)
        set(v) = putBool("transcode", v)

    var videoMode: VideoMode
        get() = VideoMode.parse(str("videoMode"))
        set(v) = putStr("videoMode", v.name)

    var customRes: Boolean
        get() = bool("customRes", false)
        set(v) = putBool("customRes", v)

    var customW: Int
        get() = int("customW", 1280)
        set(v) = putInt("customW", v)

    var customH: Int
        get() = int("customH", 720)
        set(v) = putInt("customH", v)

    /** Размер экрана, который последним сообщило ГУ; 0 — ещё не было. */
    var lastHuW: Int
        get() = int("lastHuW", 0)
        set(v) = putInt("lastHuW", v)

    var lastHuH: Int
        get() = int("lastHuH", 0)
        set(v) = putInt("lastHuH", v)

    /** Пользовательский размер при включённом [customRes] и валидных размерах, иначе [videoMode]. */
    val videoGeometry: VideoGeometry
        get() = CustomVideoMode.resolve(customRes, customW, customH, videoMode)

    /** Плотность AA; 0 — авто. */
    var aaDensity: Int
        get() = int("aaDensity", 0)
        set(v) = putInt("aaDensity", v)

    var fpsSetting: FpsSetting
        get() = FpsSetting.parse(str("fps"))
        set(v) = putStr("fps", v.name)

    var musicRate: MusicRate
        get() = MusicRate.parse(str("musicRate"))
        set(v) = putStr("musicRate", v.name)

    var navChannel: NavChannel
        get() = NavChannel.parse(str("navChannel"))
        set(v) = putStr("navChannel", v.name)

    var micMode: MicMode
        get() = MicMode.parse(str("micMode"))
        set(v) = putStr("micMode", v.key)

    /** Звук по USB; ключ "usbAudio" читает и DexPrefs. */
    var usbAudio: Boolean
        get() = bool("usbAudio", true)
        set(v) = putBool("usbAudio", v)

    var eq: EqSettings
        get() = EqSettings(EqSettings.parseBands(str("eqBands")), int("eqPreamp", 0))
        set(v) { sp.edit().putString("eqBands", v.bandsCsv()).putInt("eqPreamp", v.preamp).apply() }

    var eqPreset: EqPreset
        get() = EqPreset.parse(str("eqPreset"))
        set(v) = putStr("eqPreset", v.name)

    var mediaChunk: MediaChunk
        get() = MediaChunk.parse(str("mediaChunk"))
        set(v) = putStr("mediaChunk", v.name)

    var voiceChunk: VoiceChunk
        get() = VoiceChunk.parse(str("voiceChunk"))
        set(v) = putStr("voiceChunk", v.name)

    var ttsPreroll: TtsPreroll
        get() = TtsPreroll.parse(str("ttsPreroll"))
        set(v) = putStr("ttsPreroll", v.name)

    var touchDecimation: TouchDecimation
        get() = TouchDecimation.parse(str("touchDecimation"))
        set(v) = putStr("touchDecimation", v.name)

    var dupDownFilter: DupDownFilter
        get() = DupDownFilter.parse(str("dupDownFilter"))
        set(v) = putStr("dupDownFilter", v.name)

    var volumeSwipe: Boolean
        get() = bool("volumeSwipe", false)
        set(v) = putBool("volumeSwipe", v)

    var ownIdr: Boolean
        get() = bool("ownIdr", false)
        set(v) = putBool("ownIdr", v)

    var videoTimeMs: Boolean
        get() = bool("videoTimeMs", false)
        set(v) = putBool("videoTimeMs", v)

    var micVrStatus: Boolean
        get() = bool("micVrStatus", false)
        set(v) = putBool("micVrStatus", v)

    var metaMusic: Boolean
        get() = bool("metaMusic", true)
        set(v) = putBool("metaMusic", v)

    var metaArt16k: Boolean
        get() = bool("metaArt16k", false)
        set(v) = putBool("metaArt16k", v)

    var metaNavi: Boolean
        get() = bool("metaNavi", true)
        set(v) = putBool("metaNavi", v)

    var naviIcon: Boolean
        get() = bool("naviIcon", true)
        set(v) = putBool("naviIcon", v)

    var naviTime: Boolean
        get() = bool("naviTime", true)
        set(v) = putBool("naviTime", v)

    /** Поле 6 NAVI_NEXT_TURN_INFO из [naviIcon] и [naviTime]. */
    val naviField6: NaviField6 get() = NaviField6.of(naviIcon, naviTime)

    var progressSeconds: Boolean
        get() = bool("progressSeconds", false)
        set(v) = putBool("progressSeconds", v)

    /** Сервер ГУ хоть раз отвечал (липкий флаг). */
    var serverWorked: Boolean
        get() = bool("serverWorked", false)
        set(v) = putBool("serverWorked", v)

    /** Разовый перевод файла на схему 3.0: отмечает версию, чтобы больше не повторяться. */
    fun migrateTo30() {
        if (int("version", 0) >= 30) return
        putInt("version", 30)
    }
}
