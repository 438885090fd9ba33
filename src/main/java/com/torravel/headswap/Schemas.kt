package com.torravel.headswap

/**
 * Field tags for schema entries. Tags above 9 are written as plain literals, as in deviceInfo.
 */
private const val tag1 = 1
private const val tag2 = 2
private const val tag3 = 3
private const val tag4 = 4
private const val tag5 = 5
private const val tag6 = 6
private const val tag7 = 7
private const val tag8 = 8
private const val tag9 = 9

/**
 * The Carlife body schemas.
 */
object Schemas {

    val protocolVersion = schema("CarlifeProtocolVersion",
        tag1 to int("majorVersion"), tag2 to int("minorVersion"))
    val matchStatus = schema("CarlifeProtocolVersionMatchStatus", tag1 to int("matchStatus"))

    val videoEncoderInfo = schema("CarlifeVideoEncoderInfo",
        tag1 to int("width"), tag2 to int("height"), tag3 to int("frameRate"))
    val videoFrameRate = schema("CarlifeVideoFrameRate", tag1 to int("frameRate"))

    val authenRequest = schema("CarlifeAuthenRequest", tag1 to str("randomValue"))
    val authenResponse = schema("CarlifeAuthenResponse", tag1 to str("encryptValue"))
    val authenResult = schema("CarlifeAuthenResult", tag1 to bool("authenResult"))

    val btStartIdentifyReq = schema("CarlifeBTStartIdentifyReq", tag1 to str("address"))
    val btIdentifyResultInd = schema("CarlifeBTIdentifyResultInd",
        tag1 to int("status"), tag2 to str("address"))

    val moduleStatus = schema("CarlifeModuleStatus",
        tag1 to int("moduleID"), tag2 to int("statusID"))
    /**
     * Object properties initialize in textual order, so moduleStatus must stay declared above this
     * list. Moving it below would hand a null schema to the nested MSG field. The same holds for
     * featureConfigList and subscribeList.
     */
    val moduleStatusList = schema("CarlifeModuleStatusList",
        tag1 to int("cnt"), tag2 to FieldDef("moduleStatus", Kind.MSG, moduleStatus))

    val featureConfig = schema("CarlifeFeatureConfig", tag1 to str("key"), tag2 to int("value"))
    /**
     * Tags 3 to 5 are top-level fields of the list message, not part of each featureConfig entry.
     */
    val featureConfigList = schema("CarlifeFeatureConfigList",
        tag1 to int("cnt"),
        tag2 to FieldDef("featureConfig", Kind.MSG, featureConfig),
        tag3 to bool("huBtAudioSupport"),
        tag4 to str("huBtName"),
        tag5 to str("huBtMAC"))

    val touchAction = schema("CarlifeTouchAction",
        tag1 to int("action"), tag2 to int("x"), tag3 to int("y"),
        tag4 to int("pointerx"), tag5 to int("pointery"))
    /**
     * This schema has no action field, so every field sits one tag lower than in touchAction. For
     * example, x is tag 2 there and tag 1 here. Eleven touch messageTypes in byType share it.
     */
    val touchPoint = schema("CarlifeTouchSinglePoint",
        tag1 to int("x"), tag2 to int("y"), tag3 to int("pointerx"), tag4 to int("pointery"))
    val hardKey = schema("CarlifeCarHardKeyCode", tag1 to int("keycode"))

    val connectException = schema("CarlifeConnectException", tag1 to int("exceptionType"))
    val errorCode = schema("CarlifeErrorCode", tag1 to str("errorCode"))
    val gearInfo = schema("CarlifeGearInfo", tag1 to int("gear"))

    /**
     * One schema serves three messageTypes in byType: 0x30001, 0x40001 and 0x50002.
     */
    val musicInit = schema("CarlifeMusicInit",
        tag1 to int("sampleRate"), tag2 to int("channelConfig"), tag3 to int("sampleFormat"))
    val btPairInfo = schema("CarlifeBTPairInfo",
        tag1 to str("address"), tag2 to str("passKey"), tag3 to str("hash"),
        tag4 to str("randomizer"), tag5 to str("uuid"), tag6 to str("name"),
        tag7 to int("status"))
    val statisticsInfo = schema("CarlifeStatisticsInfo",
        tag1 to str("cuid"), tag2 to str("versionName"), tag3 to int("versionCode"),
        tag4 to str("channel"), tag5 to int("connectCount"),
        tag6 to int("connectSuccessCount"), tag7 to int("connectTime"),
        tag8 to str("crashLog"))

    /**
     * Tags 10 to 26 continue the numbering as literals. byType maps both 0x18003 and 0x10004 to
     * this schema.
     */
    val deviceInfo = schema("CarlifeDeviceInfo",
        tag1 to str("os"), tag2 to str("board"), tag3 to str("bootloader"),
        tag4 to str("brand"), tag5 to str("cpu_abi"), tag6 to str("cpu_abi2"),
        tag7 to str("device"), tag8 to str("display"), tag9 to str("fingerprint"),
        10 to str("hardware"), 11 to str("host"), 12 to str("cid"),
        13 to str("manufacturer"), 14 to str("model"), 15 to str("product"),
        16 to str("serial"), 17 to str("codename"), 18 to str("incremental"),
        19 to str("release"), 20 to str("sdk"), 21 to int("sdk_int"),
        22 to str("token"), 23 to str("btaddress"), 24 to str("carlifeversion"),
        25 to int("carlifeType"), 26 to str("year"))

    val subscribeInfo = schema("CarlifeSubscribeMobileCarLifeInfo",
        tag1 to int("moduleID"), tag2 to bool("supportFlag"), tag3 to int("frequency"))
    val subscribeList = schema("CarlifeSubscribeMobileCarLifeInfoList",
        tag1 to int("cnt"), tag2 to FieldDef("subscribemobileCarLifeInfo", Kind.MSG, subscribeInfo))

    val themeState = schema("CarlifeThemeState", tag1 to int("themeModes"))

    /**
     * albumArt is kept as raw BYTES with no nested schema.
     */
    val mediaInfo = schema("CarlifeMediaInfo",
        tag1 to str("source"), tag2 to str("song"), tag3 to str("artist"),
        tag4 to str("album"), tag5 to FieldDef("albumArt", Kind.BYTES), tag6 to int("duration"),
        tag7 to int("playlistNum"), tag8 to str("songId"), tag9 to int("mode"))
    val mediaProgressBar = schema("CarlifeMediaProgressBar", tag1 to int("progressBar"))

    /**
     * Field 6 is kept as raw BYTES. Its name is used as it stands, pipe included.
     */
    val naviNextTurnInfo = schema("CarlifeNaviNextTurnInfo",
        tag1 to int("action"), tag2 to int("nextTurn"), tag3 to str("roadName"),
        tag4 to int("totalDistance"), tag5 to int("remainDistance"),
        tag6 to FieldDef("time|turnIconData", Kind.BYTES))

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
