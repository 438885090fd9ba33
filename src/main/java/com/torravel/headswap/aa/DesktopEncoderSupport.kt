/*
 * Finds the name of the first AVC encoder whose capabilities accept a given desktop size, frame
 * rate and bitrate, or throws. Each entry point wraps MediaCodecInfo objects in Candidate lambdas
 * and hands them to select, which first validates the arguments and then probes the candidates in
 * list order.
 */
package com.torravel.headswap.aa

import android.media.MediaCodecInfo
import android.media.MediaCodecList

/** Подтверждает режим по возможностям доступных AVC-кодировщиков. */
internal object DesktopEncoderSupport {
    private const val MIME = "video/avc"

    /**
     * Probes at the ceiling bitrate and discards the name. It throws IllegalArgumentException when
     * no encoder fits.
     */
    fun requireSupported(width: Int, height: Int, fps: Int) {
        encoderName(width, height, fps, DesktopVideoQuality.BITRATE_CEILING_BPS)
    }

    internal fun encoderName(width: Int, height: Int, fps: Int, bitrate: Int): String {
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        val candidates = codecs.filter { info ->
            info.isEncoder && info.supportedTypes.any { it.equals(MIME, true) }
        }.map { info -> Candidate(info.name) { w, h, fps, bit -> info.supports(w, h, fps, bit) } }
        return select(candidates, width, height, fps, bitrate)
    }

    internal fun requireSupported(info: MediaCodecInfo, width: Int, height: Int, fps: Int, bitrate: Int) {
        select(listOf(Candidate(info.name) { w, h, fps, bit -> info.supports(w, h, fps, bit) }), width, height, fps, bitrate)
    }

    internal fun select(
        candidates: List<Candidate>,
        width: Int,
        height: Int,
        fps: Int,
        bitrate: Int,
    ): String {
        // Validation runs before any probing, so an invalid size throws even when the candidate
        // list is empty.
        DesktopGeometryPolicy.requireNativeDimensions(width, height)
        require(fps in 1..DesktopVideoQuality.MAX_FPS) { "Частота рабочего стола должна быть от 1 до 60 кадров/с" }
        require(bitrate > 0)
        // A probe that throws counts as unsupported, so one failing codec does not stop the
        // search.
        return candidates.firstOrNull { runCatching { it.supports(width, height, fps, bitrate) }.getOrDefault(false) }?.name
            ?: throw IllegalArgumentException("Телефон не поддерживает кодирование AVC ${width}×$height при $fps кадрах/с. Выберите меньший размер или частоту")
    }

    private fun MediaCodecInfo.supports(width: Int, height: Int, fps: Int, bitrate: Int): Boolean {
        val caps = getCapabilitiesForType(MIME)
        // Only encoders that accept Surface input qualify.
        if (MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface !in caps.colorFormats) return false
        val video = caps.videoCapabilities ?: return false
        return video.areSizeAndRateSupported(width, height, fps.toDouble()) &&
            bitrate in video.bitrateRange
    }

    /**
     * Lets select run on plain lambdas without real codecs.
     */
    internal data class Candidate(
        val name: String,
        val supports: (width: Int, height: Int, fps: Int, bitrate: Int) -> Boolean,
    )
}
