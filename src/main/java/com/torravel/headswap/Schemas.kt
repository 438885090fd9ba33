/*
 * Declares typed field layouts for message bodies, each built from a schema name and pairs of a
 * field number with a typed field definition, and maps numeric message types to those layouts
 * through byType. Nested layouts refer to a schema declared earlier in the object, because object
 * properties initialize in textual order and a forward reference would still be null at that
 * point. byType is declared last for the same reason, so every schema it lists already exists when
 * the map is built. Several message types share one layout: for example, both 0x18003 and 0x10004
 * map to the device info schema.
 */
package com.torravel.headswap

/**
 * The Carlife body schemas.
 */
object Schemas {

    /**
     * Two integer fields numbered 1 and 2; byType uses this layout only for type 0x18001.
     */
    val protocolVersion = schema("CarlifeProtocolVersion",
        1 to int("majorVersion"), 2 to int("minorVersion"))
    val matchStatus = schema("CarlifeProtocolVersionMatchStatus", 1 to int("matchStatus"))

    /**
     * byType reuses this layout for both 0x18007 and 0x10008, and videoFrameRate below for both
     * 0x1800C and 0x1000D.
     */
    val videoEncoderInfo = schema("CarlifeVideoEncoderInfo",
        1 to int("width"), 2 to int("height"), 3 to int("frameRate"))
    val videoFrameRate = schema("CarlifeVideoFrameRate", 1 to int("frameRate"))

    /**
     * The request and response each carry one string field, while the result carries a boolean;
     * byType shares authenResult between 0x1804A and 0x1004B.
     */
    val authenRequest = schema("CarlifeAuthenRequest", 1 to str("randomValue"))
    val authenResponse = schema("CarlifeAuthenResponse", 1 to str("encryptValue"))
    val authenResult = schema("CarlifeAuthenResult", 1 to bool("authenResult"))

    val btStartIdentifyReq = schema("CarlifeBTStartIdentifyReq", 1 to str("address"))
    val btIdentifyResultInd = schema("CarlifeBTIdentifyResultInd",
        1 to int("status"), 2 to str("address"))

    val moduleStatus = schema("CarlifeModuleStatus",
        1 to int("moduleID"), 2 to int("statusID"))
    /**
     * Field 2 nests moduleStatus as a message-kind field, so moduleStatus must stay declared above
     * this line; field 1 is a separate integer count.
     */
    val moduleStatusList = schema("CarlifeModuleStatusList",
        1 to int("cnt"), 2 to FieldDef("moduleStatus", Kind.MSG, moduleStatus))

    val featureConfig = schema("CarlifeFeatureConfig", 1 to str("key"), 2 to int("value"))
    /**
     * Combines a nested featureConfig entry in field 2 with flat fields 3 to 5 in the same body,
     * so featureConfig must be declared before it.
     */
    val featureConfigList = schema("CarlifeFeatureConfigList",
        1 to int("cnt"),
        2 to FieldDef("featureConfig", Kind.MSG, featureConfig),
        3 to bool("huBtAudioSupport"),
        4 to str("huBtName"),
        5 to str("huBtMAC"))

    /**
     * Five integer fields with the action first; touchPoint below drops the action and renumbers
     * the remaining four from 1.
     */
    val touchAction = schema("CarlifeTouchAction",
        1 to int("action"), 2 to int("x"), 3 to int("y"),
        4 to int("pointerx"), 5 to int("pointery"))
    /**
     * byType reuses this one layout for ten touch message types, from 0x68002 through 0x6800D,
     * excluding 0x68001 and 0x68008.
     */
    val touchPoint = schema("CarlifeTouchSinglePoint",
        1 to int("x"), 2 to int("y"), 3 to int("pointerx"), 4 to int("pointery"))
    val hardKey = schema("CarlifeCarHardKeyCode", 1 to int("keycode"))

    val connectException = schema("CarlifeConnectException", 1 to int("exceptionType"))
    val errorCode = schema("CarlifeErrorCode", 1 to str("errorCode"))
    val gearInfo = schema("CarlifeGearInfo", 1 to int("gear"))

    /**
     * Shared by three message types in byType: 0x30001, 0x40001 and 0x50002.
     */
    val musicInit = schema("CarlifeMusicInit",
        1 to int("sampleRate"), 2 to int("channelConfig"), 3 to int("sampleFormat"))
    /**
     * Used for both 0x18005 and 0x10006; all fields are strings except status in field 7.
     */
    val btPairInfo = schema("CarlifeBTPairInfo",
        1 to str("address"), 2 to str("passKey"), 3 to str("hash"),
        4 to str("randomizer"), 5 to str("uuid"), 6 to str("name"),
        7 to int("status"))
    val statisticsInfo = schema("CarlifeStatisticsInfo",
        1 to str("cuid"), 2 to str("versionName"), 3 to int("versionCode"),
        4 to str("channel"), 5 to int("connectCount"),
        6 to int("connectSuccessCount"), 7 to int("connectTime"),
        8 to str("crashLog"))

    /**
     * Twenty-six fields, all strings except sdk_int in field 21 and carlifeType in field 25;
     * byType uses this layout for two message types.
     */
    val deviceInfo = schema("CarlifeDeviceInfo",
        1 to str("os"), 2 to str("board"), 3 to str("bootloader"),
        4 to str("brand"), 5 to str("cpu_abi"), 6 to str("cpu_abi2"),
        7 to str("device"), 8 to str("display"), 9 to str("fingerprint"),
        10 to str("hardware"), 11 to str("host"), 12 to str("cid"),
        13 to str("manufacturer"), 14 to str("model"), 15 to str("product"),
        16 to str("serial"), 17 to str("codename"), 18 to str("incremental"),
        19 to str("release"), 20 to str("sdk"), 21 to int("sdk_int"),
        22 to str("token"), 23 to str("btaddress"), 24 to str("carlifeversion"),
        25 to int("carlifeType"), 26 to str("year"))

    val subscribeInfo = schema("CarlifeSubscribeMobileCarLifeInfo",
        1 to int("moduleID"), 2 to bool("supportFlag"), 3 to int("frequency"))
    /**
     * Nests subscribeInfo, declared just above, and byType shares this list layout among four
     * message types.
     */
    val subscribeList = schema("CarlifeSubscribeMobileCarLifeInfoList",
        1 to int("cnt"), 2 to FieldDef("subscribemobileCarLifeInfo", Kind.MSG, subscribeInfo))

    val themeState = schema("CarlifeThemeState", 1 to int("themeModes"))

    /**
     * Field 5 is raw bytes instead of a string; the only other bytes field among these schemas is
     * field 6 of naviNextTurnInfo.
     */
    val mediaInfo = schema("CarlifeMediaInfo",
        1 to str("source"), 2 to str("song"), 3 to str("artist"),
        4 to str("album"), 5 to FieldDef("albumArt", Kind.BYTES), 6 to int("duration"),
        7 to int("playlistNum"), 8 to str("songId"), 9 to int("mode"))
    val mediaProgressBar = schema("CarlifeMediaProgressBar", 1 to int("progressBar"))

    /**
     * The name string for field 6 joins two names with a pipe, but it is still defined as a single
     * bytes field.
     */
    val naviNextTurnInfo = schema("CarlifeNaviNextTurnInfo",
        1 to int("action"), 2 to int("nextTurn"), 3 to str("roadName"),
        4 to int("totalDistance"), 5 to int("remainDistance"),
        6 to FieldDef("time|turnIconData", Kind.BYTES))

    /** Body schema for a messageType; null when the body carries no decoded fields. */
    val byType: Map<Int, Schema> = mapOf(
        0x18001 to protocolVersion,
        0x10002 to matchStatus,
        0x18003 to deviceInfo,
        0x10004 to deviceInfo,
        0x18005 to btPairInfo,
        0x10006 to btPairInfo,
        0x18007 to videoEncoderInfo,
        0x10008 to videoEncoderInfo,
        0x1800C to videoFrameRate,
        0x1000D to videoFrameRate,
        0x10026 to moduleStatusList,
        0x18027 to statisticsInfo,
        0x18028 to moduleStatus,
        0x10029 to gearInfo,
        0x10037 to connectException,
        0x18043 to subscribeList,
        0x10044 to subscribeList,
        0x18045 to subscribeList,
        0x18046 to subscribeList,
        0x10035 to mediaInfo,
        0x10036 to mediaProgressBar,
        0x10030 to naviNextTurnInfo,
        0x18078 to themeState,
        0x10080 to themeState,
        0x18048 to authenRequest,
        0x10049 to authenResponse,
        0x1804A to authenResult,
        0x1004B to authenResult,
        0x18053 to btStartIdentifyReq,
        0x10054 to btIdentifyResultInd,
        0x18052 to featureConfigList,
        0x18055 to errorCode,
        0x30001 to musicInit,
        0x40001 to musicInit,
        0x50002 to musicInit,
        0x68001 to touchAction,
        0x6800A to touchPoint,
        0x68002 to touchPoint,
        0x68003 to touchPoint,
        0x68004 to touchPoint,
        0x68005 to touchPoint,
        0x68006 to touchPoint,
        0x68007 to touchPoint,
        0x6800B to touchPoint,
        0x6800C to touchPoint,
        0x6800D to touchPoint,
        0x68008 to hardKey,
    )
}
