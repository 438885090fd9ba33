/*
 * Test doubles for the bridge between the head unit and Android Auto. FakeLink records what
 * AaBridgeCore sends toward the head unit, and FakePeer records what it sends back toward Android
 * Auto. ManualTime stands in for the clock and for both schedulers, so timers fire only inside
 * advance. Bridge wires all three into one AaBridgeCore and runs attach before start. H264
 * supplies a tiny hand-made stream as ready access units.
 */
package com.torravel.headswap.aa

import com.torravel.headswap.AnnexB

/** The head unit's side of the bridge as the tests play it. */
internal class FakeLink : CarlifeLink {
    val video = ArrayList<ByteArray>()
    var takeovers = 0
    var refuseVideo = false
    val audio = ArrayList<Triple<Int, Int, ByteArray>>()
    val modules = ArrayList<Pair<Int, Int>>()
    var placeholder: String? = null
    val micRecord = ArrayList<Boolean>()
    val turns = ArrayList<NaviTurnInfo>()
    var transcoder: VideoTranscoder? = null

    /**
     * When video is refused the payload is not recorded and the result is false. Otherwise
     * ArrayList.add returns true, so the result says whether the payload was kept.
     */
    override fun sendVideo(payload: ByteArray) = !refuseVideo && video.add(payload)
    /**
     * takeovers counts only the takeover payloads that sendVideo accepted.
     */
    override fun sendVideoTakeover(payload: ByteArray) = sendVideo(payload).also { if (it) takeovers++ }
    override fun sendAudio(channel: Int, type: Int, payload: ByteArray) = audio.add(Triple(channel, type, payload))
    override fun sendModuleStatus(module: Int, status: Int) = modules.add(module to status)
    override fun showPlaceholder(text: String) { placeholder = text }
    override fun hidePlaceholder() { placeholder = null }
    override fun requestMicRecord(start: Boolean) = micRecord.add(start)
    override fun sendNaviTurn(info: NaviTurnInfo) = turns.add(info)
    /**
     * Returns whatever the test stored in transcoder, which is null unless a test sets it.
     */
    override fun createTranscoder(out: TranscodeOutput) = transcoder

    fun audioTypes() = audio.map { it.second }
    fun nals() = video.map { AnnexB.nalTypes(it) }
}

/** Android Auto's side of the bridge as the tests play it. */
internal class FakePeer : AaPeer {
    var keyframes = 0
    val touches = ArrayList<Triple<Int, Int, List<TouchPoint>>>()
    val keys = ArrayList<Int>()
    val mic = ArrayList<ByteArray>()
    var night: Boolean? = null

    override fun requestKeyFrame() { keyframes++ }
    override fun sendTouch(action: Int, actionIndex: Int, points: List<TouchPoint>) { touches += Triple(action, actionIndex, points) }
    override fun sendKey(keycode: Int) { keys += keycode }
    override fun sendMicPcm(pcm: ByteArray, capturedAtUs: Long) { mic += pcm }
    override fun sendNightMode(night: Boolean) { this.night = night }
}

/** A clock and a scheduler that only move when the test says so. */
internal class ManualTime(var now: Long = 100_000L) {
    private class Task(val at: Long, val run: Runnable, var cancelled: Boolean = false)
    private val tasks = ArrayList<Task>()

    /**
     * The due time is absolute, now + delayMs. The returned handle only flags the task as
     * cancelled, and advance skips flagged tasks.
     */
    fun schedule(delayMs: Long, run: Runnable): MicTimerHandle {
        val t = Task(now + delayMs, run)
        tasks += t
        return MicTimerHandle { t.cancelled = true }
    }

    /**
     * Runs due tasks one at a time, earliest first, and filters again after each run, so a task
     * scheduled by a running task still fires if it falls inside the window. Example: now is 100
     * 000 and a task at +500 schedules one at +300. advance(1 000) runs both, the second at 100
     * 800, and now then ends at 101 000.
     */
    fun advance(ms: Long) {
        val end = now + ms
        while (true) {
            val t = tasks.filter { !it.cancelled && it.at <= end }.minByOrNull { it.at } ?: break
            tasks.remove(t)
            // maxOf keeps now from moving back for a task whose due time had already passed when
            // it was scheduled.
            now = maxOf(now, t.at)
            t.run.run()
        }
        // now lands on the window's end even when no task ran.
        now = end
    }
}

/** A bridge joined to a head unit that has sent START and to an AA peer, as BridgeService joins them. */
internal class Bridge(val time: ManualTime = ManualTime()) {
    val link = FakeLink()
    val peer = FakePeer()
    val logs = ArrayList<String>()
    /**
     * The microphone and audio schedulers share one ManualTime, so a single advance moves both
     * kinds of timer together.
     */
    val core = AaBridgeCore(
        log = { line, _ -> logs += line },
        clockMs = { time.now },
        micSchedule = time::schedule,
        audioSchedule = time::schedule,
    )

    /**
     * Sets the peer and USB audio first, then attaches the link, and signals the head unit's START
     * last.
     */
    fun start(): Bridge {
        core.peer = peer
        core.setUsbAudioEnabled(true)
        core.onCarlifeAttached(link)
        core.onCarlifeStart()
        return this
    }
}

internal fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
/**
 * Builds one access unit by joining the given NAL units with IdrSplicer.join.
 */
internal fun au(vararg nals: ByteArray): ByteArray = IdrSplicer.join(nals.toList())

/** A 64x48 baseline stream: SPS, PPS, IDR and P slices with frame_num n and POC 2n. */
internal object H264 {
    val SPS = bytes(0x67, 0x42, 0xC0, 0x1E, 0xF4, 0x23, 0xC8)
    val SPS_720P = bytes(0x67, 0x42, 0xC0, 0x1F, 0xF4, 0x02, 0x80, 0x2D, 0xC8)
    val PPS = bytes(0x68, 0xCE, 0x3C, 0x80)
    val IDR = bytes(0x65, 0x88, 0x84, 0x0A, 0xAB, 0xCD, 0x80)
    // There are three P slices for n = 1 to 3, and p(n) reads index n - 1, so p(0) or p(4) throws.
    private val P = listOf(bytes(0x41, 0x9A, 0x25, 0x57, 0x9B), bytes(0x41, 0x9A, 0x49, 0x57, 0x9B), bytes(0x41, 0x9A, 0x6D, 0x57, 0x9B))
    val CONFIG = au(SPS, PPS)
    fun idr() = au(IDR)
    fun p(n: Int) = au(P[n - 1])
}
