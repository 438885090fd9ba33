/*
 * Captures phone-microphone audio as 16-bit mono PCM and hands a fresh copy of each read block to
 * a sink on a daemon thread. start() checks the permission, then builds and starts an AudioRecord,
 * publishing it in rec and setting running before spawning the reader. stop() clears both and
 * stops the recorder so the blocked read returns. The reader thread alone releases its recorder,
 * and it exits once running is false or rec no longer holds its own recorder.
 */
package com.torravel.headswap.aa

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.torravel.headswap.AppLog
import kotlin.math.abs

/**
 * Захват телефонного микрофона: AudioRecord 16000 Гц, 16 бит, моно — сырой PCM
 * блоками в sink. Читающий поток — daemon; stop() останавливает запись, а сам
 * AudioRecord освобождает читающий поток при выходе.
 */
class PhoneMicCapture(private val ctx: Context) : PhoneMic {

    /**
     * Volatile because the reader thread reads both fields without the monitor.
     */
    @Volatile private var running = false
    @Volatile private var rec: AudioRecord? = null

    @Synchronized
    override fun start(sink: (ByteArray) -> Unit): Boolean {
        // A repeated start keeps the first sink; the new one is ignored.
        if (running) return true
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            AppLog.i("MIC phone: нет разрешения RECORD_AUDIO (дай в UI)", true); return false
        }
        val rate = AaMicFormat.SAMPLE_RATE
        val minBuf = AudioRecord.getMinBufferSize(rate,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        if (minBuf <= 0) {
            AppLog.i("MIC phone: getMinBufferSize=$minBuf, 16 кГц моно не поддерживается", true)
            return false
        }
        val r = try {
            // The buffer is at least 8192 bytes, twice the 4096-byte read block.
            AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBuf, 4096 * 2))
        } catch (e: Exception) {
            AppLog.e("MIC phone: AudioRecord не создан", e); return false
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            AppLog.i("MIC phone: AudioRecord не инициализирован (state=${r.state})", true)
            r.release(); return false
        }
        try {
            r.startRecording()
        } catch (e: Exception) {
            AppLog.e("MIC phone: startRecording", e); r.release(); return false
        }
        // startRecording can return without throwing while the mic is held elsewhere, so the state
        // is checked separately.
        if (r.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            AppLog.i("MIC phone: запись не началась (recordingState=${r.recordingState}): " +
                "микрофон занят?", true); r.release(); return false
        }
        // Both fields are set before the thread starts, because loop exits at once unless running
        // is true and rec is r.
        rec = r
        running = true
        Thread({ loop(r, sink) }, "phone-mic").apply { isDaemon = true; start() }
        AppLog.i("MIC phone: AudioRecord VOICE_RECOGNITION ${rate} Гц моно запущен", true)
        return true
    }

    private fun loop(r: AudioRecord, sink: (ByteArray) -> Unit) {
        val buf = ByteArray(4096)
        var blocks = 0; var bytes = 0L; var peakMax = 0
        while (running && rec === r) {
            val n = r.read(buf, 0, buf.size)
            if (rec !== r) break  // нас остановили или сменил следующий start(): этот поток лишний
            if (n > 0) {
                blocks++; bytes += n
                // пик амплитуды блока: 0 на блоке → мик заглушен системой/другое аудио-приложение
                var peak = 0
                var i = 0
                // i + 1 < n skips a trailing odd byte.
                while (i + 1 < n) {
                    // Samples are little-endian, so bytes 0x00, 0x80 give 0x8000, which becomes
                    // -32768 as a Short and 32768 after abs.
                    val s = abs(((buf[i + 1].toInt() shl 8) or (buf[i].toInt() and 0xFF)).toShort().toInt())
                    if (s > peak) peak = s
                    i += 2
                }
                if (peak > peakMax) peakMax = peak
                if (blocks == 1 || blocks == 10) AppLog.i(
                    "MIC phone: блок #$blocks $n Б, пик=$peak " +
                    "(0 = тишина/микрофон заглушен системой)", false)
                // копируем: buf переиспользуется циклом, sink может держать байты в очереди
                sink(buf.copyOf(n))
            } else if (n < 0) {
                if (running) AppLog.i("MIC phone: read вернул $n, останавливаюсь", true)
                // State is cleared only if rec is still r, so an error in an old thread cannot
                // stop a newer start().
                synchronized(this) { if (rec === r) { rec = null; running = false } }
                break
            }
            // n == 0 — ничего (не должно случаться на блокирующем read)
        }
        // Release happens here, after read has returned, never while it is blocked.
        try {
            r.release()
        } catch (e: Exception) {
        }
        AppLog.i("MIC phone: поток записи закончен: блоков $blocks, $bytes Б, " +
            "максимальный пик $peakMax", true)
    }

    @Synchronized
    override fun stop() {
        running = false
        val r = rec
        rec = null
        // stop() выводит читающий поток из read; release делает сам поток
        if (r != null) {
            try {
                r.stop()
            } catch (e: Exception) {
            }
        }
    }
}
