/*
 * Logs the device's audio outputs and active players to AppLog, and reports to a listener whether
 * speech is playing. start() gets the AudioManager once, logs the current outputs, registers a
 * device callback and a playback callback on the main looper, then logs the active players at
 * once. stop() unregisters both and clears the manager, so start() can run again. Every playback
 * change goes through logPlayers(), which derives the speech flags for onSpeech and writes a
 * deduplicated snapshot of all players.
 */
package com.torravel.headswap

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Диагностика аудио: при старте логирует выходы воспроизведения, затем следит за подключением/отключением
 * выходов (AudioDeviceCallback) и за активными плеерами (AudioPlaybackCallback) — пишет в журнал AppLog.
 * Через [onSpeech] сообщает, идёт ли речь и навигационная подсказка.
 */
class AudioDiag {
    /**
     * Both callbacks are registered with this handler, so their events arrive on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Non-null means started; start() and stop() use it as their guard.
     */
    private var am: AudioManager? = null
    private var lastPlayers: String? = null // последнее залогированное состояние плееров (дедуп)

    /**
     * Only sinks (outputs) are logged; input devices in the same event are ignored.
     */
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) {
            added.forEach { if (it.isSink) AppLog.i("AUDIO выход добавлен: ${describe(it)}", false) }
        }

        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
            removed.forEach { if (it.isSink) AppLog.i("AUDIO выход убран: ${describe(it)}", false) }
        }
    }

    // сигнал (speaking, navActive), отправляется при смене состояния
    @Volatile var onSpeech: ((speaking: Boolean, navActive: Boolean) -> Unit)? = null
    /**
     * These flags start false and start() does not reset them, so an initial no-speech state never
     * fires onSpeech. After a restart, it fires only if the state differs from the previous
     * session's last state.
     */
    private var lastSpeech = false
    private var lastNav = false

    private val playbackCallback = object : AudioManager.AudioPlaybackCallback() {
        override fun onPlaybackConfigChanged(configs: List<AudioPlaybackConfiguration>) {
            logPlayers(configs)
        }
    }

    fun start(context: Context) {
        if (am != null) return // повторный старт ничего не делает
        // If no AudioManager is returned, am stays null and nothing is registered, so a later
        // start() can try again.
        val a = context.applicationContext.getSystemService(AudioManager::class.java) ?: return
        am = a
        lastPlayers = null // свежий старт — без дедупа с прошлой сессией
        // joinToString uses ", " as the separator and gives an empty string for no devices; the
        // next line handles that empty case.
        val outs = a.getDevices(AudioManager.GET_DEVICES_OUTPUTS).joinToString { describe(it) }
        AppLog.i("AUDIO выходы: ${outs.ifEmpty { "нет" }}", false)
        a.registerAudioDeviceCallback(deviceCallback, main)
        a.registerAudioPlaybackCallback(playbackCallback, main)
        // начальное состояние активных плееров, не дожидаясь первого изменения
        logPlayers(a.getActivePlaybackConfigurations())
    }

    fun stop() {
        val a = am ?: return
        // The manager is cleared before unregistering, so a stop() followed by start() registers
        // fresh callbacks.
        am = null
        a.unregisterAudioDeviceCallback(deviceCallback)
        a.unregisterAudioPlaybackCallback(playbackCallback)
    }

    private fun logPlayers(configs: List<AudioPlaybackConfiguration>) {
        // Учитываются только плееры с речью: speaking — usage из SPEECH_USAGES, navActive — навигационная подсказка.
        val speechPlayers = configs.filter {
            // Players whose content type is not speech are ignored for the flags, even when their
            // usage is MEDIA.
            it.audioAttributes.contentType == AudioAttributes.CONTENT_TYPE_SPEECH
        }
        // Example: a SPEECH player with USAGE_MEDIA gives speaking=true and navActive=false. A
        // navigation-guidance player sets both flags, because that usage is also in SPEECH_USAGES.
        val speaking = speechPlayers.any { it.audioAttributes.usage in SPEECH_USAGES }
        val navActive = speechPlayers.any {
            it.audioAttributes.usage == AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE
        }
        // The listener is called only when either flag changes, not on every playback event.
        if (speaking != lastSpeech || navActive != lastNav) {
            lastSpeech = speaking
            lastNav = navActive
            onSpeech?.invoke(speaking, navActive)
        }
        // Unlike the flags, the snapshot covers every active player, whatever its content type.
        val snapshot = if (configs.isEmpty()) "нет" else configs.joinToString("; ") {
            val a = it.audioAttributes
            // The player's output device is only read on API 34 and above. There, a missing device
            // shows as "?", and on older versions the part is left out.
            val dev = if (Build.VERSION.SDK_INT >= 34) (it.audioDeviceInfo?.let { d -> ", выход ${typeName(d.type)}" } ?: ", выход ?") else ""
            "usage=${usageName(a.usage)} content=${contentName(a.contentType)}$dev"
        }
        // дедуп: пишем только когда состояние реально изменилось
        if (snapshot == lastPlayers) return
        lastPlayers = snapshot
        AppLog.i("AUDIO плееры (${configs.size}): $snapshot", false)
    }

    /**
     * Type name plus product name in quotes, used for both the startup list and add/remove events.
     */
    private fun describe(d: AudioDeviceInfo): String = "${typeName(d.type)} '${d.productName}'"

    // читаемое название типа выхода для лога
    private fun typeName(type: Int) = when (type) {
        // Types not listed fall back to their numeric code.
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "разговорный динамик"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "встроенный динамик"
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "проводные наушники"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "A2DP"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB device"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB accessory"
        AudioDeviceInfo.TYPE_TELEPHONY -> "телефония"
        AudioDeviceInfo.TYPE_USB_HEADSET -> "USB headset"
        AudioDeviceInfo.TYPE_BLE_BROADCAST -> "BLE broadcast"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> "BLE headset"
        AudioDeviceInfo.TYPE_BLE_SPEAKER -> "BLE speaker"
        else -> "тип $type"
    }

    /**
     * Unlisted usages are logged as their raw number.
     */
    private fun usageName(usage: Int) = when (usage) {
        AudioAttributes.USAGE_MEDIA -> "MEDIA"
        AudioAttributes.USAGE_GAME -> "GAME"
        AudioAttributes.USAGE_ASSISTANT -> "ASSISTANT"
        AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE -> "NAVIGATION_GUIDANCE"
        AudioAttributes.USAGE_VOICE_COMMUNICATION -> "VOICE_COMMUNICATION"
        else -> usage.toString()
    }

    private fun contentName(type: Int) = when (type) {
        AudioAttributes.CONTENT_TYPE_SPEECH -> "SPEECH"
        AudioAttributes.CONTENT_TYPE_MOVIE -> "MOVIE"
        AudioAttributes.CONTENT_TYPE_MUSIC -> "MUSIC"
        AudioAttributes.CONTENT_TYPE_SONIFICATION -> "SONIFICATION"
        else -> type.toString()
    }

    // usage, при которых речевой плеер считается «говорящим»
    private companion object {
        /**
         * Includes MEDIA, so speech-type content played as media also counts as speaking.
         */
        val SPEECH_USAGES = setOf(
            AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
            AudioAttributes.USAGE_ASSISTANT,
            AudioAttributes.USAGE_MEDIA,
        )
    }
}
