package com.torravel.headswap

import com.torravel.headswap.aa.CarlifeMediaInfo
import com.torravel.headswap.aa.NaviField6
import com.torravel.headswap.aa.NaviTurnInfo

/** Сборщик protobuf-тел сообщений CarLife. Собираем байты через PbWriter. */
object Msgs {

    /** ProtocolVersion { major, minor }. */
    fun protocolVersion(major: Int, minor: Int): ByteArray =
        PbWriter().int32(1, major).int32(2, minor).toByteArray()

    /** MatchStatus { status }. */
    fun matchStatus(status: Int): ByteArray =
        PbWriter().int32(1, status).toByteArray()

    /** VideoEncoderInfo { width, height, frame_rate }. */
    fun videoEncoderInfo(w: Int, h: Int, fps: Int): ByteArray =
        PbWriter().int32(1, w).int32(2, h).int32(3, fps).toByteArray()

    /** AuthenResult { bool is_succ }. */
    fun authenResult(ok: Boolean): ByteArray =
        PbWriter().bool(1, ok).toByteArray()

    /** AuthenResponse { string encryptValue [k=1] }. */
    fun authenResponse(encryptValue: String): ByteArray =
        PbWriter().string(1, encryptValue).toByteArray()

    /** AuthenRequest { string random [k=1] }. */
    fun authenRequest(random: String): ByteArray =
        PbWriter().string(1, random).toByteArray()

    /**
     * TouchAction { action, position_x, position_y, pointer_x, pointer_y }.
     * pointer_x/pointer_y пишутся только если заданы.
     */
    fun touchAction(action: Int, x: Int, y: Int, pointerX: Int? = null, pointerY: Int? = null): ByteArray =
        PbWriter().int32(1, action).int32(2, x).int32(3, y).apply {
            // Pointer fields are omitted when null rather than written as 0, so the receiver can
            // tell an absent pointer from a zero coordinate.
            pointerX?.let { int32(4, it) }
            pointerY?.let { int32(5, it) }
        }.toByteArray()

    /** DeviceInfos { строковые поля (пустые пропускаются) + sdk_int + btaddress + carlife_* }. */
    fun deviceInfo(d: DeviceInfo): ByteArray = PbWriter().apply {
        // Empty strings are skipped entirely, but sdkInt is always written, even when 0. Field 22
        // is never written.
        fun s(n: Int, v: String) { if (v.isNotEmpty()) string(n, v) }
        s(1, d.os); s(2, d.board); s(3, d.bootloader); s(4, d.brand); s(5, d.cpuAbi)
        s(6, d.cpuAbi2); s(7, d.device); s(8, d.display); s(9, d.fingerprint)
        s(10, d.hardware); s(11, d.host); s(12, d.cid); s(13, d.manufacturer)
        s(14, d.model); s(15, d.product); s(16, d.serial); s(17, d.codename)
        s(18, d.incremental); s(19, d.release); s(20, d.sdk)
        int32(21, d.sdkInt)
        s(23, d.btaddress)
        s(24, d.carlifeVersion)
        // carlifeType 0 is omitted, like an empty string.
        if (d.carlifeType != 0) int32(25, d.carlifeType)
    }.toByteArray()

    /**
     * ModuleStatusList — список модулей, у каждого статус 0.
     * При huMajor >= 2 добавляются модули 8 и 9.
     */
    fun moduleStatusList(huMajor: Int): ByteArray {
        // With huMajor 2 or higher there are 7 modules; otherwise there are 5. Every module is
        // sent with status 0.
        val ids = if (huMajor >= 2) intArrayOf(1, 2, 3, 4, 6, 8, 9) else intArrayOf(1, 2, 3, 4, 6)
        // Field 1 carries the number of field-2 entries, e.g. 7 when huMajor is 2.
        val w = PbWriter().int32(1, ids.size)
        for (id in ids)
            w.bytes(2, PbWriter().int32(1, id).int32(2, 0).toByteArray())
        return w.toByteArray()
    }

    /** ModuleStatusList { count=1, list=[{moduleId, status}] } — статус одного модуля. */
    fun moduleStatusSingle(moduleId: Int, statusId: Int): ByteArray =
        PbWriter().int32(1, 1)
            .bytes(2, PbWriter().int32(1, moduleId).int32(2, statusId).toByteArray())
            .toByteArray()

    /**
     * Ответ на запрос подписки: для каждого id из запроса — { id, bool },
     * bool = true для id 0 и 2. null при ошибке разбора запроса.
     */
    fun subscribeDone(req: ByteArray): ByteArray? {
        val fields = PbReader.parse(req) ?: return null
        // `return null` here exits subscribeDone itself, because map is inline. One entry without
        // a parseable id makes the whole reply null.
        val ids = PbReader.all(fields, 2).map { f ->
            PbReader.parse(f.data ?: return null)?.let { PbReader.int(it, 1) } ?: return null
        }
        val w = PbWriter().int32(1, ids.size)
        for (id in ids) {
            // id 0 и 2 отмечаются как true, остальные как false.
            val statusId = if (id == 0 || id == 2) 0 else 1
            // The bool is true exactly when id is 0 or 2.
            w.bytes(2, PbWriter().int32(1, id).bool(2, statusId == 0 || statusId == 2).toByteArray())
        }
        return w.toByteArray()
    }

    /** Список id из запроса подписки { repeated list [k=2] }; элементы без id пропускаются. */
    fun subscribeIds(req: ByteArray): List<Int> {
        val fields = PbReader.parse(req) ?: return emptyList()
        // Here a bad entry only drops itself. A request that cannot be parsed yields an empty
        // list, not null.
        return PbReader.all(fields, 2).mapNotNull { f ->
            PbReader.parse(f.data ?: return@mapNotNull null)?.let { PbReader.int(it, 1) }
        }
    }

    /** ThemeState { theme_mode }. */
    fun themeState(mode: Int): ByteArray =
        PbWriter().int32(1, mode).toByteArray()

    /**
     * MediaInfo { string source [k=1], song [k=2], artist [k=3], album [k=4], bytes cover [k=5],
     * int32 duration [k=6], int32 playlist_num [k=7], string song_ID [k=8], int32 mode [k=9] }.
     * cover — сырые байты обложки; duration/playlist_num/mode — int, song_ID — строка.
     */
    fun mediaInfo(info: CarlifeMediaInfo, albumArt: ByteArray): ByteArray =
        PbWriter()
            .string(1, info.source)
            .string(2, info.song)
            .string(3, info.artist)
            .string(4, info.album)
            .bytes(5, albumArt)
            .int32(6, info.durationSeconds)
            .int32(7, info.playlistNum)
            .string(8, info.songId)
            .int32(9, info.mode)
            .toByteArray()

    /** MediaProgressBar { int32 progress [k=1] }. */
    fun mediaProgress(progressBar: Int): ByteArray =
        PbWriter().int32(1, progressBar).toByteArray()

    /**
     * NaviNextTurn { action[k=1], turn[k=2], road_name[k=3],
     *   total_distance[k=4], remain_distance[k=5], time|icon[k=6] }.
     *
     * Поле [k=6]: `int32 time` пишется при field6.time, `bytes icon` — при field6.icon.
     * Если оба false — поле пропускается; если оба true — пишутся оба.
     */
    fun naviNextTurn(t: NaviTurnInfo, field6: NaviField6, icon: ByteArray): ByteArray = PbWriter()
        .int32(1, t.action)
        .int32(2, t.nextTurn)
        .string(3, t.roadName)
        .int32(4, t.totalDistance)
        .int32(5, t.remainDistance)
    .apply {
        // Both values share field number 6 with different wire types. When both are enabled, time
        // is written before icon.
        if (field6.time)      int32(6, t.timeSeconds)
        if (field6.icon)      bytes(6, icon)
    }
    .toByteArray()

    /** { int32 frame_rate [k=1] } — частота кадров. */
    fun frameRate(fps: Int): ByteArray =
        PbWriter().int32(1, fps).toByteArray()
}
