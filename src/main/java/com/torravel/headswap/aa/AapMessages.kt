/*
 * Collects the Android Auto protocol vocabulary used by the head unit: channel ids, per-channel
 * message type numbers, name tables for logging, and builders that encode outgoing AapOut frames
 * through the field-numbered AapPb writer. Type numbers overlap between channels (0x8001 is
 * MEDIA_START, SENSOR_START_REQUEST, INPUT_EVENT and a playback or navigation type), so every
 * lookup takes both channel and type and picks a table by channel. messageName and describe share
 * that dispatch, including the rule that type 1 on a media channel is codec config and not
 * VERSION_REQUEST. serviceDiscoveryResponse turns AapSdOptions into the announced service list,
 * and its channel ids must match the channels the other builders send on. describe renders
 * payloads as text through the schema tables, or as hex when no schema applies.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.FieldDef
import com.torravel.headswap.Kind
import com.torravel.headswap.PbReader
import com.torravel.headswap.PbText
import com.torravel.headswap.Schema
import java.io.IOException

/**
 * All tables here are read-only maps filled at object initialization in declaration order, and
 * nothing reassigns them afterwards.
 */
object AapMessages {
    // --- каналы ---
    const val CH_CONTROL = 0
    /**
     * These ids are written as field 1 of each service entry in serviceDiscoveryResponse, so a
     * frame sent on a channel only reaches a service that was announced with the same id.
     */
    const val CH_SENSOR = 1
    const val CH_VIDEO = 2
    const val CH_INPUT = 3
    const val CH_AUDIO_SPEECH = 4
    const val CH_AUDIO_SYSTEM = 5
    const val CH_AUDIO_MEDIA = 6
    const val CH_MIC = 7
    /**
     * serviceDiscoveryResponse announces no service with this id; here it only feeds
     * CHANNEL_NAMES.
     */
    const val CH_BLUETOOTH = 8
    const val CH_MEDIA_PLAYBACK = 9
    const val CH_NAVIGATION = 10

    /**
     * isMediaChan treats these three, plus video and mic, as channels where types 0 and 1 are data
     * and codec config.
     */
    val AUDIO_CHANNELS = intArrayOf(CH_AUDIO_SPEECH, CH_AUDIO_SYSTEM, CH_AUDIO_MEDIA)

    /**
     * Read only by channelName.
     */
    private val CHANNEL_NAMES = mapOf(
        CH_CONTROL to "CONTROL",
        CH_SENSOR to "SENSOR",
        CH_VIDEO to "VIDEO",
        CH_INPUT to "INPUT",
        CH_AUDIO_SPEECH to "AUDIO_SPEECH",
        CH_AUDIO_SYSTEM to "AUDIO_SYSTEM",
        CH_AUDIO_MEDIA to "AUDIO_MEDIA",
        CH_MIC to "MIC",
        CH_BLUETOOTH to "BLUETOOTH",
        CH_MEDIA_PLAYBACK to "MEDIA_PLAYBACK",
        CH_NAVIGATION to "NAVIGATION",
    )

    /**
     * Unknown ids fall back to the number, e.g. 12 gives "CH12".
     */
    fun channelName(chan: Int): String = CHANNEL_NAMES[chan] ?: "CH$chan"

    // --- control messages (канал 0) ---
    const val VERSION_REQUEST = 1
    const val VERSION_RESPONSE = 2
    const val ENCAPSULATED_SSL = 3
    const val AUTH_COMPLETE = 4
    const val SERVICE_DISCOVERY_REQUEST = 5
    const val SERVICE_DISCOVERY_RESPONSE = 6
    const val CHANNEL_OPEN_REQUEST = 7
    const val CHANNEL_OPEN_RESPONSE = 8
    const val CHANNEL_CLOSE_NOTIFICATION = 9
    /**
     * No constant exists for type 10; on the control channel it misses CONTROL_NAMES and
     * MEDIA_NAMES, so messageName returns "UNKNOWN_0x000a".
     */
    const val PING_REQUEST = 11
    const val PING_RESPONSE = 12
    const val NAV_FOCUS_REQUEST = 13
    const val NAV_FOCUS_NOTIFICATION = 14
    const val BYEBYE_REQUEST = 15
    const val BYEBYE_RESPONSE = 16
    const val VOICE_SESSION_NOTIFICATION = 17
    const val AUDIO_FOCUS_REQUEST = 18
    const val AUDIO_FOCUS_NOTIFICATION = 19

    const val VERSION_MAJOR = 1
    const val VERSION_MINOR = 2
    /**
     * Sent as field 1 of navFocusNotification.
     */
    const val NAV_FOCUS_PROJECTED = 2
    /**
     * Default reason for byebyeRequest.
     */
    const val BYE_USER_SELECTION = 1
    /**
     * serviceDiscoveryResponse picks car when the mic is enabled and motorcycle when it is not,
     * unless AapSdOptions.vehicleType is set.
     */
    const val VEHICLE_TYPE_CAR = 1
    const val VEHICLE_TYPE_MOTORCYCLE = 3

    /**
     * Also names types 20–26, 255 and 0xFFFF that have no constants; messageName only consults
     * this map for types up to 26, 255 or 0xFFFF, so any key added outside that range would never
     * be returned.
     */
    private val CONTROL_NAMES = mapOf(
        VERSION_REQUEST to "VERSION_REQUEST",
        VERSION_RESPONSE to "VERSION_RESPONSE",
        ENCAPSULATED_SSL to "ENCAPSULATED_SSL",
        AUTH_COMPLETE to "AUTH_COMPLETE",
        SERVICE_DISCOVERY_REQUEST to "SERVICE_DISCOVERY_REQUEST",
        SERVICE_DISCOVERY_RESPONSE to "SERVICE_DISCOVERY_RESPONSE",
        CHANNEL_OPEN_REQUEST to "CHANNEL_OPEN_REQUEST",
        CHANNEL_OPEN_RESPONSE to "CHANNEL_OPEN_RESPONSE",
        CHANNEL_CLOSE_NOTIFICATION to "CHANNEL_CLOSE_NOTIFICATION",
        PING_REQUEST to "PING_REQUEST",
        PING_RESPONSE to "PING_RESPONSE",
        NAV_FOCUS_REQUEST to "NAV_FOCUS_REQUEST",
        NAV_FOCUS_NOTIFICATION to "NAV_FOCUS_NOTIFICATION",
        BYEBYE_REQUEST to "BYEBYE_REQUEST",
        BYEBYE_RESPONSE to "BYEBYE_RESPONSE",
        VOICE_SESSION_NOTIFICATION to "VOICE_SESSION_NOTIFICATION",
        AUDIO_FOCUS_REQUEST to "AUDIO_FOCUS_REQUEST",
        AUDIO_FOCUS_NOTIFICATION to "AUDIO_FOCUS_NOTIFICATION",
        20 to "CAR_CONNECTED_DEVICES_REQUEST",
        21 to "CAR_CONNECTED_DEVICES_RESPONSE",
        22 to "USER_SWITCH_REQUEST",
        23 to "BATTERY_STATUS_NOTIFICATION",
        24 to "CALL_AVAILABILITY_STATUS",
        25 to "USER_SWITCH_RESPONSE",
        26 to "SERVICE_DISCOVERY_UPDATE",
        255 to "UNEXPECTED_MESSAGE",
        0xFFFF to "FRAMING_ERROR",
    )

    // --- медиа-сообщения (>= 0x8000) ---
    const val MEDIA_SETUP = 0x8000
    /**
     * Values from 0x8000 up are channel-specific; sensor and input reuse 0x8001–0x8003 with other
     * meanings, resolved by channel in messageName and describe.
     */
    const val MEDIA_START = 0x8001
    const val MEDIA_STOP = 0x8002
    const val MEDIA_CONFIG = 0x8003
    const val MEDIA_ACK = 0x8004
    const val MEDIA_MIC_REQUEST = 0x8005
    const val MEDIA_MIC_RESPONSE = 0x8006
    const val MEDIA_VIDEO_FOCUS_REQUEST = 0x8007
    const val MEDIA_VIDEO_FOCUS_NOTIFICATION = 0x8008

    // фактические типы кадров по каналу
    const val MEDIA_DATA = 0x0000          // кадры данных
    /**
     * Type 1 collides with VERSION_REQUEST, which is why messageName and describe call isMediaChan
     * before treating 1 as a control type.
     */
    const val MEDIA_CODEC_CONFIG = 0x0001  // конфигурация кодека

    /**
     * Codec id written into each audio sink built by audioSink.
     */
    private const val MEDIA_CODEC_AUDIO_PCM = 1
    /**
     * Codec id written into the video service entry.
     */
    private const val MEDIA_CODEC_VIDEO_H264_BP = 3

    /**
     * Audio type ids for the audio_type field; AUDIO_NONE is written into the video service.
     */
    private const val AUDIO_NONE = 0
    private const val AUDIO_SPEECH = 1
    private const val AUDIO_SYSTEM = 2
    private const val AUDIO_MEDIA = 3

    // --- сенсоры ---
    const val SENSOR_START_REQUEST = 0x8001
    /**
     * Same numeric values as MEDIA_START and MEDIA_STOP; only the channel tells them apart.
     */
    const val SENSOR_START_RESPONSE = 0x8002
    const val SENSOR_EVENT = 0x8003

    /**
     * Both values serve twice: as sensor type ids listed in the SD sensor service, and as field
     * numbers of the SENSOR_EVENT payload in drivingStatusEvent and nightModeEvent.
     */
    private const val SENSOR_NIGHT = 10
    private const val SENSOR_DRIVING_STATUS = 13

    // --- ввод ---
    const val INPUT_BINDING_REQUEST = 0x8002
    /**
     * Same value as MEDIA_CONFIG and SENSOR_EVENT; bindingResponse sends it on the input channel.
     */
    const val INPUT_BINDING_RESPONSE = 0x8003

    /**
     * Final fallback for every channel except playback and navigation, so an unlisted sensor type
     * such as 0x8004 on CH_SENSOR is logged as MEDIA_ACK.
     */
    private val MEDIA_NAMES = mapOf(
        MEDIA_DATA to "MEDIA_DATA",
        MEDIA_CODEC_CONFIG to "MEDIA_CODEC_CONFIG",
        MEDIA_SETUP to "MEDIA_SETUP",
        MEDIA_START to "MEDIA_START",
        MEDIA_STOP to "MEDIA_STOP",
        MEDIA_CONFIG to "MEDIA_CONFIG",
        MEDIA_ACK to "MEDIA_ACK",
        MEDIA_MIC_REQUEST to "MIC_REQUEST",
        MEDIA_MIC_RESPONSE to "MIC_RESPONSE",
        MEDIA_VIDEO_FOCUS_REQUEST to "VIDEO_FOCUS_REQUEST",
        MEDIA_VIDEO_FOCUS_NOTIFICATION to "VIDEO_FOCUS_NOTIFICATION",
        0x8009 to "UPDATE_UI_CONFIG_REQUEST",
        0x800A to "UPDATE_UI_CONFIG_REPLY",
        0x800B to "AUDIO_UNDERFLOW",
    )

    /**
     * Consulted only for CH_MEDIA_PLAYBACK.
     */
    private val PLAYBACK_NAMES = mapOf(
        0x8001 to "MEDIA_PLAYBACK_STATUS",
        0x8002 to "MEDIA_PLAYBACK_INPUT",
        0x8003 to "MEDIA_PLAYBACK_METADATA",
    )

    /**
     * Consulted only for CH_NAVIGATION.
     */
    private val NAV_NAMES = mapOf(
        0x8001 to "INSTRUMENT_CLUSTER_START",
        0x8002 to "INSTRUMENT_CLUSTER_STOP",
        0x8003 to "NAVIGATION_STATUS",
        0x8004 to "NAVIGATION_TURN_EVENT",
        0x8005 to "NAVIGATION_DISTANCE_EVENT",
        0x8006 to "NAVIGATION_STATE",
        0x8007 to "NAVIGATION_CURRENT_POSITION",
    )

    /**
     * Consulted only for CH_SENSOR, before the media fallback.
     */
    private val SENSOR_NAMES = mapOf(
        0x8001 to "SENSOR_START_REQUEST",
        0x8002 to "SENSOR_START_RESPONSE",
        0x8003 to "SENSOR_EVENT",
    )
    /**
     * Consulted only for CH_INPUT; its 0x8001 name matches the INPUT_EVENT constant.
     */
    private val INPUT_NAMES = mapOf(
        0x8001 to "INPUT_EVENT",
        0x8002 to "KEY_BINDING_REQUEST",
        0x8003 to "BINDING_RESPONSE",
    )

    /**
     * Tries tables in a fixed order. Control names win on any channel, so (CH_SENSOR, 7) is
     * CHANNEL_OPEN_REQUEST. Next comes the channel's own table, then MEDIA_NAMES. Examples:
     * (CH_CONTROL, 1) gives VERSION_REQUEST, (CH_VIDEO, 1) skips control and gives
     * MEDIA_CODEC_CONFIG, and (CH_SENSOR, 0x8001) gives SENSOR_START_REQUEST.
     */
    fun messageName(chan: Int, type: Int): String {
        // control-сообщения перекрывают медиа/сенсор/ввод; тип 1 на медиа-канале —
        // это конфиг кодека, а не VERSION_REQUEST
        if (type in CONTROL_NAMES && (type <= 26 || type == 0xFF || type == 0xFFFF) && (type != 1 || !isMediaChan(chan))) {
            // getValue cannot miss here because the condition already checked that the key is
            // present.
            return CONTROL_NAMES.getValue(type)
        }

        // Each per-channel table returns early on a hit; on a miss the code continues to the
        // generic tables.
        if (chan == CH_SENSOR) SENSOR_NAMES[type]?.let { return it }
        if (chan == CH_INPUT) INPUT_NAMES[type]?.let { return it }
        if (chan == CH_MEDIA_PLAYBACK) PLAYBACK_NAMES[type]?.let { return it }
        if (chan == CH_NAVIGATION) NAV_NAMES[type]?.let { return it }
        // Playback and navigation never fall back to MEDIA_NAMES, so (CH_NAVIGATION, 0x8008)
        // yields "UNKNOWN_0x8008" rather than a media name.
        if (chan == CH_MEDIA_PLAYBACK || chan == CH_NAVIGATION) return "UNKNOWN_0x%04x".format(type)
        // Covers control, video, audio, mic, bluetooth and unknown channels, plus misses on sensor
        // and input; type 0 lands here as MEDIA_DATA.
        return MEDIA_NAMES[type] ?: "UNKNOWN_0x%04x".format(type)
    }

    // каналы, где type 0/1 означает кадры/конфиг кодека, а не control
    private fun isMediaChan(chan: Int): Boolean =
        chan == CH_VIDEO || chan == CH_MIC || chan in AUDIO_CHANNELS

    // --- контроль версии ---
    fun versionRequestBody(): ByteArray =
        byteArrayOf(0x00, 0x01, 0x00, 0x01, 0x00, 0x02)

    val AUTH_COMPLETE_DATA = byteArrayOf(8, 0)

    /**
     * options holds whatever follows the six header bytes and is empty when the body is exactly
     * six bytes long.
     */
    class VersionResponse(val major: Int, val minor: Int, val status: Int, val options: ByteArray)

    /**
     * Returns null for bodies shorter than six bytes, so callers must handle a missing response.
     */
    fun parseVersionResponse(body: ByteArray): VersionResponse? {
        if (body.size < 6) return null
        // Major and minor are unsigned big-endian 16-bit values read from offsets 0 and 2.
        val major = u16be(body, 0); val minor = u16be(body, 2)
        // Status is reinterpreted as signed 16-bit, so bytes ff ff give -1 and 00 00 give 0.
        val status = (u16be(body, 4).toShort()).toInt()
        // copyOfRange(6, 6) yields an empty array, not an error.
        return VersionResponse(major, minor, status, body.copyOfRange(6, body.size))
    }

    /**
     * Masking each byte with 0xFF stops sign extension; bytes 01 80 give 0x0180 = 384, not a
     * negative value.
     */
    private fun u16be(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)

    // --- простые ответы ---
    fun channelOpenResponse(chan: Int) = AapOut(chan, CHANNEL_OPEN_RESPONSE, AapPb().v(1, 0).toByteArray())

    /**
     * Echoes the caller's timestamp in field 1 of the PING_RESPONSE.
     */
    fun pingResponse(timestamp: Long) = AapOut(CH_CONTROL, PING_RESPONSE, AapPb().v(1, timestamp).toByteArray())

    /**
     * Defaults to the control channel; the chan parameter lets the notification be sent elsewhere.
     */
    fun navFocusNotification(chan: Int = CH_CONTROL) = AapOut(chan, NAV_FOCUS_NOTIFICATION, AapPb().v(1, NAV_FOCUS_PROJECTED).toByteArray())

    /**
     * Returns null for any request value outside 1–4, leaving the caller to decide what to send
     * instead.
     */
    fun audioFocusResponse(request: Int, chan: Int = CH_CONTROL): AapOut? {
        // запрос фокуса → состояние фокуса в ответе
        val stateResponse = when (request) {
            // Requests 1 and 2 map to the same state number.
            1 -> 1
            2 -> 2
            // Request 3 maps to state 7 and request 4 to state 3; the mapping is not the identity.
            3 -> 7
            4 -> 3
            else -> return null
        }
        // The state goes in field 1; unlike audioFocusGainUnsolicited, field 2 (unsolicited) is
        // left out.
        return AapOut(chan, AUDIO_FOCUS_NOTIFICATION, AapPb().v(1, stateResponse).toByteArray())
    }

    /** Непрошеное уведомление о получении аудиофокуса. */
    fun audioFocusGainUnsolicited() =
        AapOut(CH_CONTROL, AUDIO_FOCUS_NOTIFICATION, AapPb().v(1, 1).bool(2, true).toByteArray())

    /**
     * The reason goes in field 1 and defaults to BYE_USER_SELECTION.
     */
    fun byebyeRequest(reason: Int = BYE_USER_SELECTION) =
        AapOut(CH_CONTROL, BYEBYE_REQUEST, AapPb().v(1, reason).toByteArray())

    /**
     * Sent with an empty body.
     */
    fun byebyeResponse() = AapOut(CH_CONTROL, BYEBYE_RESPONSE, byteArrayOf())

    /** Ответ MediaConfig: status=2, max_unacked, configuration_indices=0. */
    fun mediaConfig(chan: Int, maxUnacked: Int) = AapOut(
        chan, MEDIA_CONFIG,
        AapPb().v(1, 2).v(2, maxUnacked).v(3, 0).toByteArray(),
    )

    /** VIDEO_FOCUS_NOTIFICATION: mode 1 — видео проецируется, 2 — нет. */
    fun videoFocusNotification(projected: Boolean = true, unsolicited: Boolean = true) = AapOut(
        CH_VIDEO, MEDIA_VIDEO_FOCUS_NOTIFICATION,
        AapPb().v(1, if (projected) 1 else 2).bool(2, unsolicited).toByteArray(),
    )

    /** MEDIA_ACK (session_id, ack=1). */
    fun mediaAck(chan: Int, sessionId: Int) =
        AapOut(chan, MEDIA_ACK, AapPb().v(1, sessionId).v(2, 1).toByteArray())

    /**
     * Field 1 is 0 on success and -7 on failure; field 2 carries the session id, 0 by default.
     */
    fun micResponse(success: Boolean, sessionId: Int = 0) = AapOut(
        CH_MIC, MEDIA_MIC_RESPONSE,
        AapPb().v(1, if (success) 0 else -7).v(2, sessionId).toByteArray(),
    )

    /** PCM-кадр микрофона на канале MIC. */
    fun micData(tsUs: Long, pcm: ByteArray) = AapOut(CH_MIC, MEDIA_DATA, AaMicFormat.dataPayload(tsUs, pcm))

    /** BINDING_RESPONSE канала ввода, status OK=0. */
    fun bindingResponse(chan: Int = CH_INPUT) = AapOut(chan, INPUT_BINDING_RESPONSE, AapPb().v(1, 0).toByteArray())

    /** SENSOR_START_RESPONSE на канале сенсоров, status OK=0. */
    fun sensorStartResponse(chan: Int = CH_SENSOR) = AapOut(chan, SENSOR_START_RESPONSE, AapPb().v(1, 0).toByteArray())

    /** SENSOR_EVENT с состоянием вождения (поле 13). */
    fun drivingStatusEvent(status: Int = 0) = AapOut(
        CH_SENSOR, SENSOR_EVENT,
        AapPb().msg(SENSOR_DRIVING_STATUS, AapPb().v(1, status)).toByteArray(),
    )

    /** SENSOR_EVENT с ночным режимом (поле 10): NightData { is_night }. */
    fun nightModeEvent(night: Boolean = false) = AapOut(
        CH_SENSOR, SENSOR_EVENT,
        AapPb().msg(SENSOR_NIGHT, AapPb().bool(1, night)).toByteArray(),
    )

    // --- TOUCH / INPUT ---
    const val INPUT_EVENT = 0x8001
    /**
     * Touch action codes passed straight into the action field of touchEvent; 3 and 4 have no
     * constant here.
     */
    const val TOUCH_DOWN = 0
    const val TOUCH_UP = 1
    const val TOUCH_MOVE = 2
    const val TOUCH_POINTER_DOWN = 5
    const val TOUCH_POINTER_UP = 6

    /** Одно касание. action = TOUCH_DOWN/UP/MOVE. */
    fun touchEvent(action: Int, x: Int, y: Int, timestampNs: Long, pointerId: Int = 0): AapOut =
        touchEvent(action, 0, listOf(TouchPoint(pointerId, x, y)), timestampNs)

    /**
     * TouchEvent { location=1*, action_index=2, action=3 } в поле 3 InputEvent.
     * Мультитач: по одному location { x=1, y=2, id=3 } на точку.
     */
    fun touchEvent(action: Int, actionIndex: Int, points: List<TouchPoint>, timestampNs: Long): AapOut {
        // Builds the TouchEvent message first, then wraps it.
        val touch = AapPb()
        // Points are appended as repeated field 1 in list order; each carries x, y and id. An
        // empty list yields a touch with no locations.
        for (p in points) touch.msg(1, AapPb().v(1, p.x).v(2, p.y).v(3, p.id))
        // action_index and action are written after all locations. The single-point overload
        // always passes index 0.
        touch.v(2, actionIndex).v(3, action)
        // The timestamp is field 1 of the outer InputEvent, and the touch is nested under field 3.
        val wrapper = AapPb().v(1, timestampNs).msg(3, touch)
        // All input events go out on CH_INPUT with type INPUT_EVENT.
        return AapOut(CH_INPUT, INPUT_EVENT, wrapper.toByteArray())
    }

    // --- KEY / INPUT: keycode ---
    /** InputEvent { timestamp=1, key_event=4 { keys=1 { key=1, down=2, meta=3, longpress=4 } } }. */
    fun keyEvent(timestampNs: Long, keycode: Int, down: Boolean): AapOut {
        // meta is always 0 and longpress always false; only keycode and down vary.
        val key = AapPb().v(1, keycode).bool(2, down).v(3, 0).bool(4, false)
        // Two levels of nesting: key_event is field 4 of InputEvent, and the key sits in its
        // repeated field 1.
        val wrapper = AapPb().v(1, timestampNs).msg(4, AapPb().msg(1, key))
        // Uses the same channel and type as touch events; only the InputEvent field number
        // differs.
        return AapOut(CH_INPUT, INPUT_EVENT, wrapper.toByteArray())
    }

    // --- ROTARY (колёсико): поле 6 InputEvent ---
    const val KEYCODE_ROTARY_CONTROLLER = 65536  // 0x10000
    /** Прокрутка на delta щелчков. */
    fun rotaryEvent(timestampNs: Long, delta: Int): AapOut {
        // The keycode is always KEYCODE_ROTARY_CONTROLLER, which is also listed in
        // KEYCODES_SUPPORTED; delta is passed through unchanged.
        val rotary = AapPb().v(1, KEYCODE_ROTARY_CONTROLLER).v(2, delta)
        // Nested as field 6 → field 1, alongside the timestamp in field 1.
        val wrapper = AapPb().v(1, timestampNs).msg(6, AapPb().msg(1, rotary))
        return AapOut(CH_INPUT, INPUT_EVENT, wrapper.toByteArray())
    }

    // --- Service Discovery ---

    private fun audioCfg(rate: Int, channels: Int): AapPb =
        AapPb().v(1, rate).v(2, 16).v(3, channels)

    /** Один аудио-MediaSinkService (поле 3): id канала (1), codec (1), audio_type (2), config (3). */
    private fun audioSink(pb: AapPb, chan: Int, type: Int, rate: Int, channels: Int) {
        // Appends one service entry (repeated field 1) holding the channel id and a sink in field
        // 3: codec PCM, audio type, and the rate/16-bit/channel config.
        pb.msg(1, AapPb().v(1, chan).msg(3, AapPb().v(1, MEDIA_CODEC_AUDIO_PCM).v(2, type).msg(3, audioCfg(rate, channels))))
    }

    /**
     * Наш SD. Сервисы (поле 1) по id канала: 1 сенсоры, 2 видео, 3 ввод, 4..6 аудио,
     * 7 микрофон, 9 playback, 10 навигация; далее сведения о head unit.
     */
    @Throws(IOException::class)
    fun serviceDiscoveryResponse(o: AapSdOptions = AapSdOptions()): AapOut {
        // An explicit o.vehicleType wins; otherwise a mic selects car and no mic selects
        // motorcycle.
        val vehicle = o.vehicleType ?: if (o.mic) VEHICLE_TYPE_CAR else VEHICLE_TYPE_MOTORCYCLE
        // vehicle_id: для мотоцикла суффикс -moto, затем марка (только буквы и цифры)
        val make = o.carMake?.takeIf { it.isNotBlank() }
        // vehicleId "abc" with the motorcycle type becomes "abc-moto".
        val vehicleId =
            if (vehicle == VEHICLE_TYPE_MOTORCYCLE) "${o.vehicleId}-moto" else o.vehicleId
        // make "Land Rover" becomes "landrover", so vid is "abc-moto-landrover"; a null or blank
        // make leaves vid unchanged.
        val vid = if (make != null)
            "$vehicleId-${make.lowercase().filter { it.isLetterOrDigit() }}" else vehicleId
        // A blank make was already turned into null, so both null and blank give "Google".
        val marque = make ?: "Google"
        val dpi = o.density
        // Expects "WIDTHxHEIGHT". "1280x720" gives w=1280 and h=720. A string without "x" throws
        // IndexOutOfBoundsException at dims[1], and non-digits throw NumberFormatException before
        // the resolution check below runs.
        val dims = o.resolution.split("x").map { it.toInt() }
        val w = dims[0]
        val h = dims[1]

        // Only these six exact strings are accepted. A parseable size such as "1024x600" still
        // throws IllegalArgumentException, which is unchecked even though the method declares
        // IOException.
        val res = when (o.resolution) {
            "800x480" -> 1
            "1280x720" -> 2
            "1920x1080" -> 3
            "2560x1440" -> 4
            "720x1280" -> 6
            "1080x1920" -> 7
            else -> throw IllegalArgumentException("неизвестное разрешение ${o.resolution}")
        }
        // 30 maps to 2, and every other value, including 60, maps to 1.
        val fps = when (o.fps) {
            60 -> 1
            30 -> 2
            else -> 1
        }

        // Services are appended as repeated field 1 in the order below, and that is the order they
        // appear on the wire.
        val pb = AapPb()

        // 1) сенсоры (id 1, поле 2): driving status и ночной режим
        pb.msg(
            1, AapPb().v(1, CH_SENSOR).msg(
                2,
                AapPb().msg(1, AapPb().v(1, SENSOR_DRIVING_STATUS)).msg(1, AapPb().v(1, SENSOR_NIGHT))
            )
        )

        // 2) видео (id 2, поле 3): video_config=4 { res=1, fps=2, поля 3/4, dpi=5, ... }
        val marginsAtBottom = o.marginsAtBottom
        // With marginsAtBottom off, marginW and marginH go into fields 3 and 4; with it on, those
        // fields are 0 and the margins move to field 11.
        val videoConfig = AapPb().v(1, res).v(2, fps)
            .v(3, if (!marginsAtBottom) o.marginW else 0)
            .v(4, if (!marginsAtBottom) o.marginH else 0)
            .v(5, dpi).v(8, 10000).v(10, 3)
        // поля снизу/справа передаются отдельным сообщением (поле 11)
        if (o.marginsAtBottom && (o.marginW > 0 || o.marginH > 0)) {
            // Example: marginH=0, marginW=40 gives fields 1=0, 2=0, 3=0, 4=40; with marginW=0 only
            // fields 1 and 2 are written.
            val margins = AapPb().v(1, 0).v(2, o.marginH)
            if (o.marginW > 0) margins.v(3, 0).v(4, o.marginW)
            // The margins message is wrapped once more in field 1 of field 11.
            videoConfig.msg(11, AapPb().msg(1, margins))
        }
        // The video sink sits in field 3: H264 codec, AUDIO_NONE, config in field 4, and field 5
        // set to true.
        pb.msg(
            1, AapPb().v(1, CH_VIDEO).msg(
                3,
                AapPb().v(1, MEDIA_CODEC_VIDEO_H264_BP).v(2, AUDIO_NONE).msg(4, videoConfig).bool(5, true)
            )
        )

        // 3) ввод (id 3, поле 4): keycodes=1*, touchscreen=2 { width=1, height=2 }
        val inputs = AapPb()
        // Keycodes are written as repeated field 1 in ascending order, because KEYCODES_SUPPORTED
        // is sorted and deduplicated.
        for (k in KEYCODES_SUPPORTED) {
            inputs.v(1, k)
        }
        // The touchscreen size is the video resolution, so touch coordinates share the video's
        // pixel space.
        inputs.msg(2, AapPb().v(1, w).v(2, h))
        pb.msg(1, AapPb().v(1, CH_INPUT).msg(4, inputs))

        // 4) media-sink аудио (config { sample_rate=1, bit_depth=2, channel_count=3 }):
        // голос (id4): 16000/16/1, system (id5): 16000/16/1, media (id6): 48000/16/2
        audioSink(pb, CH_AUDIO_SYSTEM, AUDIO_SYSTEM, 16000, 1)
        // The system sink is always present, while speech and media sinks depend on fullAudio.
        // System (channel 5) therefore precedes speech (channel 4) in the list.
        if (o.fullAudio) {
            // Speech runs at 16000 Hz mono and media at 48000 Hz stereo, both 16-bit via audioCfg.
            audioSink(pb, CH_AUDIO_SPEECH, AUDIO_SPEECH, 16000, 1)
            audioSink(pb, CH_AUDIO_MEDIA, AUDIO_MEDIA, 48000, 2)
        }

        // 5) Микрофон (id7, поле 5): v(1)=1, audio_config=2{16000/16/1}.
        if (o.mic) pb.msg(1, AapPb().v(1, CH_MIC).msg(5, AapPb().v(1, 1).msg(2, audioCfg(AaMicFormat.SAMPLE_RATE, AaMicFormat.CHANNELS))))

        // 6) Опциональные сервисы: playback(9), navigation(10).
        if (o.extraServices) {
            // The playback service is announced with an empty message in field 9.
            pb.msg(1, AapPb().v(1, CH_MEDIA_PLAYBACK).msg(9, AapPb())) // (id9): поле 9 пустое
            // The navigation service goes in field 8 with fixed values 1000 and 2.
            pb.msg(
                1,
                AapPb().v(1, CH_NAVIGATION).msg(8, AapPb().v(1, 1000).v(2, 2)),
            )
        }

        // Head unit details fill fields 2–14; field 14 falls back to "Open Headunit" when no make
        // is given, while field 2 falls back to "Google".
        pb.str(2, marque).str(3, "Desktop Head Unit").str(4, "2025")
            .str(5, vid).v(6, 0).str(7, "Google").str(8, "Desktop Head Unit").str(9, "1").str(10, "0.1.0")
            .bool(11, false).bool(12, false).v(13, 0).str(14, make ?: "Open Headunit")
        // поле 17: сведения о head unit, включая тип транспорта
        pb.msg(17, AapPb().str(1, marque).str(2, "Desktop Head Unit").str(3, "2025").str(4, vid).str(5, "Google").str(6, "Desktop Head Unit").str(7, "1").str(8, "0.1.0").v(9, vehicle))
        // The reply goes on the control channel, whatever the options.
        return AapOut(CH_CONTROL, SERVICE_DISCOVERY_RESPONSE, pb.toByteArray())
    }

    // Keycodes, которые объявляем в Service Discovery.
    val KEYCODES_SUPPORTED = listOf(1, 2, 4, 19, 20, 21, 22, 23, 126, 127, 85, 87, 88, 84, 5, 209, 24, 25, 61, 62, 66, 3, 79, 86, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 81, 224, 264, 265, 267, 268, 269, 270, 271, KEYCODE_ROTARY_CONTROLLER, 65537, 65538).toSortedSet().toList()

    // --- схемы сообщений для describe() ---

    private fun schema(name: String, vararg f: Pair<Int, FieldDef>) = Schema(name, f.toMap())

    /**
     * Each helper pairs a field name with a Kind for PbText; only messageField carries a nested
     * schema.
     */
    private fun intField(n: String) = FieldDef(n, Kind.INT)

    private fun boolField(n: String) = FieldDef(n, Kind.BOOL)

    private fun stringField(n: String) = FieldDef(n, Kind.STR)

    private fun bytesField(n: String) = FieldDef(n, Kind.BYTES)

    private fun messageField(n: String, sub: Schema) = FieldDef(n, Kind.MSG, sub)

    /**
     * Looked up by describe for any type up to 0x1A on non-media channels, and for types other
     * than 1 on media channels, so these schemas apply whatever the channel.
     */
    private val SCHEMAS: kotlin.collections.Map<Int, Schema> = kotlin.collections.mapOf(
        SERVICE_DISCOVERY_REQUEST to schema(
            "ServiceDiscoveryRequest",
            4 to stringField("phone_name"),
            5 to stringField("phone_brand"),
        ),
        CHANNEL_OPEN_REQUEST to schema(
            "ChannelOpenRequest",
            1 to intField("priority"),
            2 to intField("service_id"),
        ),
        CHANNEL_OPEN_RESPONSE to schema("ChannelOpenResponse", 1 to intField("status")),
        PING_REQUEST to schema(
            "PingRequest", 1 to intField("timestamp"), 2 to intField("bug_report")
        ),
        PING_RESPONSE to schema("PingResponse", 1 to intField("timestamp")),
        NAV_FOCUS_REQUEST to schema("NavFocusRequest", 1 to intField("focus_type")),
        NAV_FOCUS_NOTIFICATION to schema("NavFocusNotification", 1 to intField("focus_type")),
        BYEBYE_REQUEST to schema("ByeByeRequest", 1 to intField("reason")),
        VOICE_SESSION_NOTIFICATION to schema("VoiceSession", 1 to intField("status")),
        AUDIO_FOCUS_REQUEST to schema("AudioFocusRequest", 1 to intField("request")),
        AUDIO_FOCUS_NOTIFICATION to schema(
            "AudioFocusNotification",
            1 to intField("focus_state"),
            2 to boolField("unsolicited"),
        ),
        23 to schema(
            "BatteryStatus",
            1 to intField("battery_level"),
            2 to intField("time_remaining_s"),
            3 to boolField("critical_battery"),
        ),
        24 to schema("CallAvailability", 1 to boolField("call_available")),
    )

    /**
     * Reached for types above 0x1A on every channel other than sensor, input, playback and
     * navigation.
     */
    private val MEDIA_SCHEMAS: kotlin.collections.Map<Int, Schema> = kotlin.collections.mapOf(
        MEDIA_SETUP to schema("MediaSetupRequest", 1 to intField("type")),
        MEDIA_START to schema(
            "Start", 1 to intField("session_id"), 2 to intField("configuration_index")
        ),
        MEDIA_CONFIG to schema(
            "Config",
            1 to intField("status"),
            2 to intField("max_unacked"),
            3 to intField("configuration_indices"),
        ),
        MEDIA_ACK to schema(
            "Ack",
            1 to intField("session_id"),
            2 to intField("ack"),
            3 to intField("receive_timestamp_ns"),
        ),
        MEDIA_MIC_REQUEST to schema(
            "MicrophoneRequest",
            1 to boolField("open"),
            2 to boolField("anc_enabled"),
            3 to boolField("ec_enabled"),
            4 to intField("max_unacked"),
        ),
        MEDIA_MIC_RESPONSE to schema(
            "MicrophoneResponse", 1 to intField("status"), 2 to intField("session_id")
        ),
        MEDIA_VIDEO_FOCUS_REQUEST to schema(
            "VideoFocusRequest",
            1 to intField("disp_channel_id"),
            2 to intField("mode"),
            3 to intField("reason"),
        ),
        MEDIA_VIDEO_FOCUS_NOTIFICATION to schema(
            "VideoFocusNotification",
            1 to intField("mode"),
            2 to boolField("unsolicited"),
        ),
    )

    /**
     * Only consulted on CH_SENSOR; SENSOR_EVENT has no entry, so its payloads render without a
     * schema.
     */
    private val SENSOR_SCHEMAS = kotlin.collections.mapOf(
        SENSOR_START_REQUEST to schema(
            "SensorRequest",
            1 to intField("type"),
            2 to intField("min_update_period"),
        ), SENSOR_START_RESPONSE to schema("SensorResponse", 1 to intField("status"))
    )

    /**
     * Has no entry for INPUT_EVENT, so input events render without a schema.
     */
    private val INPUT_SCHEMAS = kotlin.collections.mapOf(
        INPUT_BINDING_REQUEST to schema("KeyBindingRequest", 1 to intField("keycodes")),
        INPUT_BINDING_RESPONSE to schema("BindingResponse", 1 to intField("status")),
    )

    /**
     * Has no entry for 0x8002, so that type renders without a schema.
     */
    private val PLAYBACK_SCHEMAS = kotlin.collections.mapOf(
        0x8001 to schema(
            "MediaPlaybackStatus",
            1 to intField("state"),
            2 to stringField("media_source"),
            3 to intField("playback_seconds"),
            4 to boolField("shuffle"),
            5 to boolField("repeat"),
            6 to boolField("repeat_one"),
        ),
        0x8003 to schema(
            "MediaPlaybackMetadata",
            1 to stringField("song"),
            2 to stringField("artist"),
            3 to stringField("album"),
            4 to bytesField("album_art"),
            5 to stringField("playlist"),
            6 to intField("duration_seconds"),
            7 to intField("rating"),
        ),
    )

    /**
     * Objects initialize properties in declaration order, so NAV_DISTANCE, NAV_ROAD and NAV_STEP
     * must stay above NAV_SCHEMAS or they would still be null when it is built.
     */
    private val NAV_DISTANCE = schema(
        "NavigationDistance",
        1 to intField("meters"),
        2 to stringField("display_value"),
        3 to intField("display_units"),
    )

    private val NAV_ROAD = schema("NavigationRoad", 1 to stringField("name"))

    /**
     * Lanes nest two levels: a NavigationLane holds repeated lane_directions.
     */
    private val NAV_STEP = schema(
        "NavigationStep",
        1 to messageField(
            "maneuver", schema(
                "NavigationManeuver",
                1 to intField("type"),
                2 to intField("roundabout_exit_number"),
                3 to intField("roundabout_exit_angle"),
            )
        ),
        2 to messageField("road", NAV_ROAD),
        3 to messageField(
            "lanes", schema(
                "NavigationLane",
                1 to messageField(
                    "lane_directions", schema(
                        "LaneDirection",
                        1 to intField("shape"),
                        2 to boolField("is_highlighted"),
                    )
                ),
            ),
        ),
        4 to messageField(
            "cue", schema("NavigationCue", 1 to stringField("alternate_text"))
        ),
    )

    /**
     * Has no entries for 0x8001 and 0x8002; those render without a schema.
     */
    private val NAV_SCHEMAS = kotlin.collections.mapOf(
        0x8003 to schema("NavigationStatus", 1 to intField("status")),
        0x8004 to schema(
            "NextTurnEvent",
            1 to stringField("road"),
            2 to intField("turn_side"),
            3 to intField("event"),
            4 to bytesField("image"),
            5 to intField("turn_number"),
            6 to intField("turn_angle"),
        ),
        0x8005 to schema(
            "NextTurnDistanceEvent",
            1 to intField("distance_meters"),
            2 to intField("time_to_turn_seconds"),
            3 to intField("display_distance_e3"),
            4 to intField("display_distance_unit"),
        ),
        0x8006 to schema(
            "NavigationState",
            1 to messageField("steps", NAV_STEP),
            2 to messageField(
                "destinations", schema("NavigationDestination", 1 to stringField("address"))
            ),
        ),
        0x8007 to schema(
            "NavigationCurrentPosition",
            1 to messageField(
                "step_distance", schema(
                    "NavigationStepDistance",
                    1 to messageField("distance", NAV_DISTANCE),
                    2 to intField("time_to_step_seconds"),
                )
            ),
            2 to messageField(
                "destination_distances", schema(
                    "NavigationDestinationDistance",
                    1 to messageField("distance", NAV_DISTANCE),
                    2 to stringField("estimated_time_at_arrival"),
                    3 to intField("time_to_arrival_seconds"),
                )
            ),
            3 to messageField("current_road", NAV_ROAD),
        ),
    )

    /**
     * Человекочитаемое содержимое payload. Без схемы, если payload пуст, не
     * разбирается как protobuf или это кадр/конфиг кодека — первые 32 байта в hex.
     * Обрезаем до [maxLen].
     */
    fun describe(chan: Int, type: Int, payload: ByteArray, maxLen: Int = 600): String {
        // The schema choice follows the same channel rules as messageName: control first, then
        // per-channel tables, then media.
        val schema = when {
            // Codec config on a media channel never gets a schema, so it takes the hex path below.
            type == 1 && isMediaChan(chan) -> null
            // Types up to 26 use control schemas on any channel, e.g. (CH_SENSOR, 7) is read as
            // ChannelOpenRequest.
            type <= 0x1A && !(type == 1 && isMediaChan(chan)) -> SCHEMAS[type]
            chan == CH_SENSOR -> SENSOR_SCHEMAS[type]
            chan == CH_INPUT -> INPUT_SCHEMAS[type]
            chan == CH_MEDIA_PLAYBACK -> PLAYBACK_SCHEMAS[type]
            chan == CH_NAVIGATION -> NAV_SCHEMAS[type]
            else -> MEDIA_SCHEMAS[type]
        }
        // Hex is used only without a schema and when the payload is empty, fails PbReader.parse,
        // or is type 0 or 1. A 40-byte MEDIA_DATA payload prints 32 hex bytes plus " ...". A
        // parseable payload with no schema goes to PbText.render with null.
        val text = if (schema == null && (payload.isEmpty() || PbReader.parse(payload) == null || type == MEDIA_DATA || type == MEDIA_CODEC_CONFIG)
        ) payload.take(32)
            .joinToString(" ") { "%02x".format(it) } + (if (payload.size > 32) " ..." else "")
        else PbText.render(payload, schema)
        // The cut is made after maxLen characters and "..." is appended, so the result can reach
        // maxLen + 3 characters, e.g. 603 with the default.
        return if (text.length <= maxLen) text else text.substring(0, maxLen) + "..."
    }

    /** Периодические сообщения: статус воспроизведения, дистанция, состояние и позиция навигации. */
    fun isPeriodicMeta(chan: Int, type: Int): Boolean =
        (chan == CH_MEDIA_PLAYBACK && type == AaMeta.MEDIA_STATUS)
            || (chan == CH_NAVIGATION && (type == AaMeta.NAV_DISTANCE || type == AaMeta.NAV_STATE || type == AaMeta.NAV_POSITION))
}
