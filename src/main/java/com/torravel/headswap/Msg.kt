/*
 * Defines the integer type codes of a message protocol as named constants and turns any code into
 * readable text. Callers compare received or outgoing codes against the public constants. name
 * looks a code up in a private table that covers every constant here and many codes that have no
 * constant, and returns UNKNOWN for anything else. hex renders the raw number. Nothing changes
 * after initialization, so the two functions need no call order.
 */
package com.torravel.headswap

/**
 * As a Kotlin object, its members are reached as Msg.NAME, and the names table is built once, the
 * first time the object is used.
 */
object Msg {
    // Endpoint → Head Unit
    const val MD_INFO = 0x10004
    /**
     * Every code in this group lies in 0x100xx, with the 0x8000 bit clear. Every code in the next
     * group lies in 0x180xx, with that bit set. For example, VIDEO_ENCODER_INIT_DONE is 0x10008
     * while VIDEO_ENCODER_INIT is 0x18007, so the bit alone tells the two groups apart.
     */
    const val PROTOCOL_VERSION_MATCH_STATUS = 0x10002
    const val VIDEO_ENCODER_INIT_DONE = 0x10008
    const val MEDIA_INFO = 0x10035
    const val MEDIA_PROGRESS_BAR = 0x10036
    const val MODULE_STATUS = 0x10026
    const val MD_BT_OOB_INFO = 0x10006
    const val VIDEO_ENCODER_FRAME_RATE_CHANGE_DONE = 0x1000D
    const val VIDEO_ENCODER_JPEG_ACK = 0x10057
    const val NAVI_NEXT_TURN_INFO = 0x10030
    const val CAR_DATA_SUBSCRIBE = 0x10031
    const val CARLIFE_DATA_SUBSCRIBE_DONE = 0x10044
    const val CONNECT_EXCEPTION = 0x10037
    const val FOREGROUND = 0x1001B
    const val SCREEN_ON = 0x10018
    const val GEAR_INFO = 0x10029
    const val GO_TO_DESKTOP = 0x10021
    const val MIC_RECORD_WAKEUP_START = 0x10022
    const val MIC_RECORD_END = 0x10023
    const val MIC_RECORD_RECOG_START = 0x10024
    const val MD_AUTHEN_RESPONSE = 0x10049
    const val MD_AUTHEN_RESULT = 0x1004B
    const val MD_FEATURE_CONFIG_REQUEST = 0x10051
    const val MD_EXIT = 0x10059
    const val RESPONSE_MD_THEME_STATE = 0x10080


    // Head Unit → Endpoint
    const val HU_PROTOCOL_VERSION = 0x18001
    /**
     * These values are not declared in numeric order. That has no effect, because every lookup in
     * this object goes by value, never by position.
     */
    const val HU_INFO = 0x18003
    const val HU_BT_OOB_INFO = 0x18005
    const val VIDEO_ENCODER_INIT = 0x18007
    const val VIDEO_ENCODER_START = 0x18009
    const val VIDEO_ENCODER_PAUSE = 0x1800A
    const val VIDEO_ENCODER_RESET = 0x1800B
    const val VIDEO_ENCODER_FRAME_RATE_CHANGE = 0x1800C
    const val VIDEO_ENCODER_JPEG = 0x18056
    const val MODULE_CONTROL = 0x18028
    const val STATISTIC_INFO = 0x18027
    const val LAUNCH_MODE_NORMAL = 0x1801D
    const val BT_HFP_CONNECTION = 0x18042
    const val CARLIFE_DATA_SUBSCRIBE = 0x18043
    const val CARLIFE_DATA_SUBSCRIBE_START = 0x18045
    const val CARLIFE_DATA_SUBSCRIBE_STOP = 0x18046
    const val HU_AUTHEN_REQUEST = 0x18048
    const val HU_AUTHEN_RESULT = 0x1804A
    const val HU_FEATURE_CONFIG_RESPONSE = 0x18052
    const val ERROR_CODE = 0x18055
    const val CHANGE_MD_THEME = 0x18078
    const val REQUEST_MD_THEME_STATE = 0x18079

    // Streaming message types
    const val VIDEO_DATA = 0x20001
    /**
     * The top hex digit separates the families as the names show: 0x2 for video, 0x3 for media,
     * 0x4 for TTS, 0x5 for the VR codes and 0x6 for touch.
     */
    const val VIDEO_HEARTBEAT = 0x20002
    const val MEDIA_INIT = 0x30001
    const val TTS_INIT = 0x40001
    const val VR_INIT = 0x50002
    const val VR_MIC_DATA = 0x58001
    /**
     * This code sits at 0x60009 rather than in the 0x680xx run that the other touch codes use. A
     * range test from 0x68001 to 0x6800D would therefore miss it.
     */
    const val TOUCH_UI_ACTION_SOUND = 0x60009
    const val TOUCH_ACTION = 0x68001
    const val TOUCH_ACTION_DOWN = 0x68002
    const val TOUCH_ACTION_UP = 0x68003
    const val TOUCH_ACTION_MOVE = 0x68004
    const val TOUCH_SINGLE_CLICK = 0x68005
    const val TOUCH_DOUBLE_CLICK = 0x68006
    const val TOUCH_LONG_PRESS = 0x68007
    const val TOUCH_CAR_HARD_KEY_CODE = 0x68008
    const val TOUCH_ACTION_BEGIN = 0x6800A
    const val TOUCH_ACTION_POINTER_DOWN = 0x6800B
    const val TOUCH_ACTION_POINTER_UP = 0x6800C
    const val TOUCH_ACTION_OTHERPOINTER_UP = 0x6800D

    /**
     * Holds a label for each constant above, spelled exactly as the constant, plus many codes with
     * no constant so that name can still label them. mapOf keeps the last value for a repeated
     * key, so a duplicate entry would silently replace an earlier label. Pairs such as 0x10032 and
     * 0x18032, or 0x10080 and 0x18080, are distinct keys and get separate labels.
     */
    private val names: Map<Int, String> = mapOf(
        0x18001 to "HU_PROTOCOL_VERSION",
        0x10002 to "PROTOCOL_VERSION_MATCH_STATUS",
        0x18003 to "HU_INFO",
        0x10004 to "MD_INFO",
        0x18005 to "HU_BT_OOB_INFO",
        0x10006 to "MD_BT_OOB_INFO",
        0x18007 to "VIDEO_ENCODER_INIT",
        0x10008 to "VIDEO_ENCODER_INIT_DONE",
        0x18009 to "VIDEO_ENCODER_START",
        0x1800A to "VIDEO_ENCODER_PAUSE",
        0x1800B to "VIDEO_ENCODER_RESET",
        0x1800C to "VIDEO_ENCODER_FRAME_RATE_CHANGE",
        0x1000D to "VIDEO_ENCODER_FRAME_RATE_CHANGE_DONE",
        0x1800E to "PAUSE_MEDIA",
        0x1800F to "CAR_VELOCITY",
        0x18010 to "CAR_GPS",
        0x18011 to "CAR_GYROSCOPE",
        0x18012 to "CAR_ACCELERATION",
        0x18013 to "CAR_OIL",
        0x10014 to "TELE_STATE_CHANGE_INCOMING",
        0x10015 to "TELE_STATE_CHANGE_OUTGOING",
        0x10016 to "TELE_STATE_CHANGE_IDLE",
        0x10017 to "TELE_STATE_CHANGE_INCALLING",
        0x10018 to "SCREEN_ON",
        0x10019 to "SCREEN_OFF",
        0x1001A to "SCREEN_USERPRESENT",
        0x1001B to "FOREGROUND",
        0x1001C to "BACKGROUND",
        0x1801D to "LAUNCH_MODE_NORMAL",
        0x1801E to "LAUNCH_MODE_PHONE",
        0x1801F to "LAUNCH_MODE_MAP",
        0x18020 to "LAUNCH_MODE_MUSIC",
        0x10021 to "GO_TO_DESKTOP",
        0x10022 to "MIC_RECORD_WAKEUP_START",
        0x10023 to "MIC_RECORD_END",
        0x10024 to "MIC_RECORD_RECOG_START",
        0x18025 to "GO_TO_FOREGROUND",
        0x10026 to "MODULE_STATUS",
        0x18027 to "STATISTIC_INFO",
        0x18028 to "MODULE_CONTROL",
        0x10029 to "GEAR_INFO",
        0x10030 to "NAVI_NEXT_TURN_INFO",
        0x10031 to "CAR_DATA_SUBSCRIBE",
        0x10032 to "CAR_DATA_SUBSCRIBE_DONE(C++)",
        0x18032 to "CAR_DATA_SUBSCRIBE_RSP(Java)",
        0x10033 to "CAR_DATA_START",
        0x10034 to "CAR_DATA_STOP",
        0x10035 to "MEDIA_INFO",
        0x10036 to "MEDIA_PROGRESS_BAR",
        0x10037 to "CONNECT_EXCEPTION",
        0x10038 to "REQUEST_GO_TO_FOREGROUND",
        0x10039 to "UI_ACTION_SOUND",
        0x10040 to "BT_HFP_REQUEST",
        0x18041 to "BT_HFP_INDICATION",
        0x18042 to "BT_HFP_CONNECTION",
        0x18043 to "CARLIFE_DATA_SUBSCRIBE",
        0x10044 to "CARLIFE_DATA_SUBSCRIBE_DONE",
        0x18045 to "CARLIFE_DATA_SUBSCRIBE_START",
        0x18046 to "CARLIFE_DATA_SUBSCRIBE_STOP",
        0x10047 to "NAVI_ASSITANTGUIDE_INFO",
        0x18048 to "HU_AUTHEN_REQUEST",
        0x10049 to "MD_AUTHEN_RESPONSE",
        0x1804A to "HU_AUTHEN_RESULT",
        0x1004B to "MD_AUTHEN_RESULT",
        0x1004C to "GO_TO_FOREGROUND_RESPONSE",
        0x1004D to "START_BT_AUTOPAIR_REQUEST",
        0x1804E to "BT_HFP_RESPONSE",
        0x1004F to "BT_HFP_STATUS_REQUEST",
        0x18050 to "BT_HFP_STATUS_RESPONSE",
        0x10051 to "MD_FEATURE_CONFIG_REQUEST",
        0x18052 to "HU_FEATURE_CONFIG_RESPONSE",
        0x18053 to "BT_START_IDENTIFY_REQ",
        0x10054 to "BT_IDENTIFY_RESULT_IND",
        0x18055 to "ERROR_CODE",
        0x18056 to "VIDEO_ENCODER_JPEG",
        0x10057 to "VIDEO_ENCODER_JPEG_ACK",
        0x10058 to "BT_HFP_CALL_STATUS_COVER",
        0x10059 to "MD_EXIT",
        0x1006A to "MD_RSA_PUBLIC_KEY_REQUEST",
        0x1806B to "HU_RSA_PUBLIC_KEY_RESPONSE",
        0x1006C to "MD_AES_KEY_SEND_REQUEST",
        0x1806D to "HU_AES_REC_RESPONSE",
        0x1006E to "MD_ENCRYPT_READY",
        0x10060 to "TIME_SYNC",

        0x18060 to "HU_CONNECT_STATISTIC",
        0x18078 to "CHANGE_MD_THEME",
        0x18079 to "REQUEST_MD_THEME_STATE",
        0x10080 to "RESPONSE_MD_THEME_STATE",
        0x18080 to "HU_ACTIVE_INFO",
        0x10081 to "MD_ACTIVE_DONE",

        0x18081 to "REQUEST_HU_THEME_STATE",
        0x10082 to "RESPONSE_HU_THEME_STATE",
        0x18083 to "HU_CERTIFICATE",
        0x18090 to "HU_PROJECTION_LIMIT",

        0x20001 to "VIDEO_DATA",
        0x20002 to "VIDEO_HEARTBEAT",
        0x30001 to "MEDIA_INIT",
        0x30002 to "MEDIA_STOP",
        0x30003 to "MEDIA_PAUSE",
        0x30004 to "MEDIA_RESUME_PLAY",
        0x30005 to "MEDIA_SEEK_TO",
        0x30006 to "MEDIA_DATA",
        0x40001 to "TTS_INIT",
        0x40002 to "TTS_STOP",
        0x40003 to "TTS_DATA",
        0x50002 to "VR_INIT",
        0x50003 to "VR_DATA",
        0x50004 to "VR_STOP",
        0x50006 to "VR_INTERRUPT",
        0x58001 to "VR_MIC_DATA",
        0x68001 to "TOUCH_ACTION",

        0x68002 to "TOUCH_ACTION_DOWN",
        0x68003 to "TOUCH_ACTION_UP",
        0x68004 to "TOUCH_ACTION_MOVE",
        0x68005 to "TOUCH_SINGLE_CLICK",
        0x68006 to "TOUCH_DOUBLE_CLICK",
        0x68007 to "TOUCH_LONG_PRESS",
        0x68008 to "TOUCH_CAR_HARD_KEY_CODE",
        0x60009 to "TOUCH_UI_ACTION_SOUND",
        0x6800A to "TOUCH_ACTION_BEGIN",
        0x6800B to "TOUCH_ACTION_POINTER_DOWN",
        0x6800C to "TOUCH_ACTION_POINTER_UP",
        0x6800D to "TOUCH_ACTION_OTHERPOINTER_UP",
    )

    /**
     * The lookup matches the exact value with no masking, and labels are returned as stored. For
     * example, name(0x18032) gives "CAR_DATA_SUBSCRIBE_RSP(Java)", while name(0x1800D) gives
     * "UNKNOWN" because only 0x1000D is listed. A new constant added without a matching names
     * entry also comes back as UNKNOWN.
     */
    fun name(type: Int) = names[type] ?: "UNKNOWN"

    /**
     * The output is padded to at least eight uppercase hex digits, so hex(0x1800A) is
     * "0x0001800A". A negative Int prints as its 32-bit two's-complement pattern, so -1 becomes
     * "0xFFFFFFFF".
     */
    fun hex(type: Int) = String.format("0x%08X", type)
}
