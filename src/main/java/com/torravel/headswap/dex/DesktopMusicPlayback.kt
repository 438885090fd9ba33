/*
 * Pauses the one media session that is playing locally with media usage and holds media-key focus
 * when a USB desktop link closes or the cable is pulled, then sends PLAY to that same session once
 * the desktop reports video and audio ready again. Public entry points go through onMain, so their
 * work runs on the main looper, where the tick runnable, the controller callback and both
 * session-manager listeners are also delivered. The tick marks the link ready while video is
 * received and, while the policy holds a pending resume, passes combined readiness into
 * checkPending. scheduleNext reposts the tick every 250 ms or at the policy's next deadline.
 * releaseObserver detaches every observer that pauseForLinkLoss registers, and clear resets all
 * state.
 */
package com.torravel.headswap.dex

import android.Manifest.permission.MEDIA_CONTENT_CONTROL
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.torravel.headswap.AppLog

object DesktopMusicPlayback {
    /**
     * Main-looper handler that carries the tick, controller callbacks and entry points posted from
     * other threads.
     */
    private val main = Handler(Looper.getMainLooper())
    private val link = DesktopMusicUsbLink(8_000)
    /**
     * Holds the pending resume; its callback only logs the reason a resume was cancelled.
     */
    internal val policy = DesktopMusicResumePolicy { reason ->
        AppLog.i("DESKTOP MUSIC: resume cancelled ($reason)", false)
    }

    /**
     * Application context set by attach; while null, tick and checkPending return at once.
     */
    private var context: Context? = null
    /**
     * Video-readiness supplier from attach; receivingVideo treats a throw as not ready.
     */
    private var ready: (() -> Boolean)? = null
    private var audioReady: (() -> Boolean)? = null

    /**
     * Controller of the paused session awaiting resume; every observer compares against it by
     * identity, so events arriving after releaseObserver are ignored.
     */
    private var watched: MediaController? = null
    private var callback: MediaController.Callback? = null
    private var mediaManager: MediaSessionManager? = null
    private var sessionsListener: MediaSessionManager.OnActiveSessionsChangedListener? = null
    private var selectedListener: MediaSessionManager.OnMediaKeyEventSessionChangedListener? = null

    private val tick = object : Runnable {
        override fun run() {
            val app = context ?: return
            // Delegated access is checked on every tick; losing it clears all state, and clear
            // removes the tick, so polling stops.
            if (!allowed(app)) {
                clear("access ended")
                return
            }
            val videoReady = receivingVideo()
            if (videoReady) link.markReady()
            if (policy.hasPending) {
                // Audio readiness only counts while video is being received.
                val actualReady = videoReady && runCatching { audioReady?.invoke() == true }
                    .getOrDefault(false)
                // Runs only while a resume is pending; systemReady is true only when video and
                // audio are both ready.
                checkPending(actualReady)
            }
            scheduleNext()
        }
    }

    /**
     * Rejecting the attach also clears earlier state, including any pending resume, so a stale
     * session is never resumed for a link that cannot capture.
     */
    fun attach(
        context: Context,
        serviceOwner: Any,
        owner: Any,
        captureLink: Boolean,
        ready: () -> Boolean,
        audioReady: () -> Boolean
    ) = onMain {
        if (!captureLink || !allowed(context)) {
            clear("unsupported link")
            return@onMain
        }
        this.context = context.applicationContext
        link.attach(serviceOwner, owner, SystemClock.elapsedRealtime())
        this.ready = ready
        this.audioReady = audioReady
        // Removing queued ticks before running one inline leaves a single scheduled tick, since
        // tick.run reposts itself through scheduleNext.
        main.removeCallbacks(tick)
        tick.run()
    }

    fun linkClosed(
        owner: Any,
        capturing: Boolean,
        stopRequested: Boolean,
        physicalUsb: Boolean
    ) = onMain {
        val app = context

        // Record readiness before the link is closed.
        if (link.owner === owner && receivingVideo()) link.markReady()
        // Decided before close, while the link still knows this owner; media-key session lookup
        // needs API 33.
        val pause = app != null && link.pauseOnClose(
            owner,
            capturing,
            stopRequested
        ) && allowed(app) && Build.VERSION.SDK_INT >= 33
        // A false close leaves the suppliers and any pending state untouched.
        if (!link.close(owner, SystemClock.elapsedRealtime())) return@onMain
        ready = null
        audioReady = null
        // With physicalUsb true, a session whose item cannot be identified is not paused here,
        // leaving that decision to physicalDetach.
        if (pause && app != null) pauseForLinkLoss(app, "desktop link close", physicalUsb)
        scheduleNext()
    }

    /**
     * Handles a cable pull for the registered service owner; pauses only if the link had seen the
     * desktop ready, and does not require a resumable item.
     */
    fun physicalDetach(serviceOwner: Any) = onMain {
        val app = context ?: return@onMain
        if (link.serviceOwner !== serviceOwner || !allowed(app)) return@onMain
        if (Build.VERSION.SDK_INT < 33) return@onMain
        // Record readiness before the detach is consumed.
        if (receivingVideo()) link.markReady()
        if (!link.consumePhysicalDetach(serviceOwner, SystemClock.elapsedRealtime())) {
            AppLog.i(
                "DESKTOP MUSIC: no pause on physical USB detach (desktop was not ready)",
                false
            )
            return@onMain
        }
        pauseForLinkLoss(app, "physical USB detach", requireResolvableResume = false)
    }

    /**
     * Closes any open link as a requested stop, then keeps context and policy while a resume is
     * pending so the tick can still finish or expire it.
     */
    fun serviceDestroyed(serviceOwner: Any, physicallyDetached: Boolean) = onMain {
        if (link.serviceOwner !== serviceOwner) return@onMain
        // Already on the main looper here, so onMain runs linkClosed inline before the branches
        // below.
        link.owner?.let { linkClosed(it, false, true, false) }
        if (policy.hasPending) {
            link.clear()
            AppLog.i("DESKTOP MUSIC: retaining paused session after USB service ended", false)
            scheduleNext()
        } else if (physicallyDetached) {
            link.clear()
        } else clear("USB service ended")
    }

    fun cancel(reason: String) = onMain { clear(reason) }

    /**
     * Every guard logs its reason and returns without pausing; exceptions anywhere, including the
     * non-null assertion on the system service, end in cancelPending.
     */
    private fun pauseForLinkLoss(
        app: Context,
        trigger: String,
        requireResolvableResume: Boolean
    ) {
        // Never start a second pause while a resume is still pending.
        if (policy.hasPending) {
            AppLog.i("DESKTOP MUSIC: no pause on $trigger (resume already pending)", false)
            return
        }

        try {
            if (app.checkSelfPermission(MEDIA_CONTENT_CONTROL) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                AppLog.i("DESKTOP MUSIC: no pause on $trigger (no MEDIA_CONTENT_CONTROL)", false)
                return
            }
            val manager = app.getSystemService(MediaSessionManager::class.java)!!
            val selected = manager.mediaKeyEventSession
            if (selected == null) {
                AppLog.i("DESKTOP MUSIC: no pause on $trigger (no media-key session)", false)
                return
            }
            // Only sessions reporting STATE_PLAYING count; a paused or buffering player is
            // ignored.
            val playing = manager.getActiveSessions(null).filter {
                it.playbackState?.state == PlaybackState.STATE_PLAYING
            }
            // Exactly one playing session, and it must be the media-key session: two players
            // playing give size 2, singleOrNull returns null and nothing is paused.
            val controller = playing.singleOrNull()?.takeIf { it.sessionToken == selected }
            if (controller == null) {
                AppLog.i(
                    "DESKTOP MUSIC: no pause on $trigger (playing=${playing.size}: " +
                        "${playing.joinToString { it.packageName }}, " +
                        "selected=${manager.mediaKeyEventSessionPackageName})",
                    false
                )
                return
            }

            val info = controller.playbackInfo
            val attributes = info.audioAttributes
            // Remote playback or any usage other than media is left alone.
            if (
                info.playbackType != MediaController.PlaybackInfo.PLAYBACK_TYPE_LOCAL ||
                attributes.usage != AudioAttributes.USAGE_MEDIA
            ) {
                AppLog.i(
                    "DESKTOP MUSIC: no pause on $trigger (${controller.packageName}: " +
                        "type=${info.playbackType} usage=${attributes.usage})",
                    false
                )
                return
            }

            val playback = snapshot(controller, controller.playbackState)
            if (playback == null) {
                AppLog.i("DESKTOP MUSIC: no pause on $trigger (no playback state)", false)
                return
            }
            // Item is null when snapshot finds no media id, URI, title or known queue id.
            if (requireResolvableResume && playback.item == null) {
                AppLog.i(
                    "DESKTOP MUSIC: no pause on $trigger " +
                        "(item cannot be resumed; physical detach decides)",
                    false
                )
                return
            }
            // Drops observers from any earlier watch before the policy records the new pause.
            releaseObserver()
            if (!policy.pause(playback, SystemClock.elapsedRealtime())) {
                AppLog.i("DESKTOP MUSIC: no pause on $trigger (policy refused)", false)
                return
            }
            // The policy accepted the pause but kept nothing pending, so the player is paused with
            // no resume to follow.
            if (!policy.hasPending) {
                controller.transportControls.pause()
                AppLog.i(
                    "DESKTOP MUSIC: paused current session on $trigger; " +
                        "item cannot be safely resumed",
                    false
                )
                return
            }

            // Set before registering observers so their identity checks match this controller.
            watched = controller
            val listener = object : MediaController.Callback() {
                override fun onPlaybackStateChanged(state: PlaybackState?) {
                    if (watched === controller && policy.hasPending) {
                        // Passes the delivered state so the snapshot uses exactly what this
                        // callback reported rather than a fresh read.
                        checkPending(systemReady = false, playbackCallback = true, event = state)
                    }
                }

                override fun onMetadataChanged(metadata: MediaMetadata?) {
                    if (watched === controller && policy.hasPending) checkPending(false)
                }

                override fun onSessionDestroyed() {
                    if (watched === controller) cancelPending("session destroyed")
                }
            }
            callback = listener
            controller.registerCallback(listener, main)

            mediaManager = manager
            val sessionsChanged = MediaSessionManager.OnActiveSessionsChangedListener {
                if (watched === controller && policy.hasPending) checkPending(false)
            }
            manager.addOnActiveSessionsChangedListener(sessionsChanged, null, main)
            sessionsListener = sessionsChanged

            val selectedChanged =
                MediaSessionManager.OnMediaKeyEventSessionChangedListener { _, session ->
                    if (watched !== controller) return@OnMediaKeyEventSessionChangedListener
                    // A throw from the policy counts as rejection and cancels the resume.
                    if (
                        policy.hasPending &&
                        runCatching {
                            policy.acceptsSelectionEvent(session) { manager.mediaKeyEventSession }
                        }.getOrDefault(false).not()
                    ) cancelPending("selected player changed")
                }
            // Selection changes are delivered on the main executor.
            manager.addOnMediaKeyEventSessionChangedListener(app.mainExecutor, selectedChanged)
            selectedListener = selectedChanged

            // PAUSE is sent only after all observers are registered, so the player's resulting
            // state change reaches onPlaybackStateChanged.
            controller.transportControls.pause()
            AppLog.i("DESKTOP MUSIC: paused current session on $trigger", false)
            // Runs a tick now so 250 ms polling starts at once.
            main.removeCallbacks(tick)
            tick.run()
        } catch (e: Exception) {
            cancelPending("pause unavailable")
        }
    }

    /**
     * Safe to call with nothing pending: the log is skipped, and releasing and rescheduling simply
     * find no observers.
     */
    fun cancelPending(reason: String) {
        if (policy.hasPending) AppLog.i("DESKTOP MUSIC: resume cancelled ($reason)", false)
        policy.cancel()
        releaseObserver()
        scheduleNext()
    }

    /**
     * cancelPending calls scheduleNext, which can repost the tick, so the tick is removed again at
     * the end.
     */
    private fun clear(reason: String) {
        main.removeCallbacks(tick)
        cancelPending(reason)
        link.clear()
        ready = null
        audioReady = null
        context = null
        main.removeCallbacks(tick)
    }

    /**
     * Callbacks pass systemReady false; only the tick can report the desktop ready. A session
     * missing from the active list yields null playback for the policy.
     */
    internal fun checkPending(
        systemReady: Boolean,
        playbackCallback: Boolean = false,
        event: PlaybackState? = null
    ) {
        val app = context ?: return
        val controller = watched ?: return
        if (Build.VERSION.SDK_INT < 33) return
        try {
            if (app.checkSelfPermission(MEDIA_CONTENT_CONTROL) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                cancelPending("media control permission lost")
                return
            }
            val manager = app.getSystemService(MediaSessionManager::class.java)!!
            val selected = manager.mediaKeyEventSession
            val sessions = manager.getActiveSessions(null)
            val current = sessions.firstOrNull { it.sessionToken == controller.sessionToken }
            // Any other session playing is reported to the policy as competing audio.
            val otherAudible = sessions.any {
                it.sessionToken != controller.sessionToken &&
                    it.playbackState?.state == PlaybackState.STATE_PLAYING
            }
            val playback = current?.let {
                snapshot(it, state = if (playbackCallback) event else it.playbackState)
            }
            val wasAcknowledged = policy.acknowledged
            val target = policy.takeResume(
                systemReady,
                playback,
                selected,
                otherAudible,
                SystemClock.elapsedRealtime()
            )
            // Logs the moment the policy first records the player's acknowledgement of PAUSE.
            if (!wasAcknowledged && policy.acknowledged) {
                AppLog.i("DESKTOP MUSIC: player acknowledged PAUSE; waiting for USB desktop and audio", false)
            }
            // The policy chose this session; observers are released first so the playback change
            // caused by PLAY does not re-enter checkPending.
            if (target == controller.sessionToken) {
                releaseObserver()
                val play = runCatching { controller.transportControls.play() }
                if (play.isSuccess) {
                    AppLog.i("DESKTOP MUSIC: sent PLAY to the paused session after USB desktop became ready", false)
                }
                play.exceptionOrNull()?.let {
                    AppLog.i("DESKTOP MUSIC: player rejected PLAY (${it.javaClass.simpleName})", false)
                }
            } else if (!policy.hasPending) releaseObserver()
            scheduleNext()
        } catch (e: Exception) {
            cancelPending("media session changed or access lost")
        }
    }

    /**
     * The item key prefers media id, then URI, then title, artist and duration joined by NUL, for
     * example title only with no artist or duration gives "title", empty text and "0"; a queue id
     * is used only when no metadata key exists.
     */
    private fun snapshot(
        controller: MediaController,
        state: PlaybackState? = controller.playbackState
    ): DesktopMusicResumePolicy.Playback? {
        // No state means no snapshot, which pauseForLinkLoss treats as a reason not to pause.
        val playbackState = state ?: return null
        val metadata = controller.metadata
        // The item is identified by media id, URI, title/artist/duration, or queue id.
        val metadataKey = metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_ID)
            ?.takeIf { it.isNotEmpty() }
            ?: metadata?.getString(MediaMetadata.METADATA_KEY_MEDIA_URI)
                ?.takeIf { it.isNotEmpty() }
            ?: metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)
                ?.takeIf { it.isNotEmpty() }
                ?.let {
                    listOf(
                        it,
                        metadata.getString(MediaMetadata.METADATA_KEY_ARTIST).orEmpty(),
                        metadata.getLong(MediaMetadata.METADATA_KEY_DURATION).toString()
                    ).joinToString("\u0000")
                }
        // UNKNOWN_ID means no active queue item and yields no queue key.
        val queueKey = playbackState.activeQueueItemId
            .takeIf { it != MediaSession.QueueItem.UNKNOWN_ID.toLong() }
            ?.let { "queue:$it" }
        return DesktopMusicResumePolicy.Playback(
            controller.sessionToken,
            metadataKey ?: queueKey,
            when (playbackState.state) {
                PlaybackState.STATE_PLAYING -> DesktopMusicResumePolicy.State.PLAYING
                PlaybackState.STATE_PAUSED -> DesktopMusicResumePolicy.State.PAUSED
                else -> DesktopMusicResumePolicy.State.OTHER
            },
            playbackState.position
        )
    }

    /**
     * Fields are nulled before unregistering so any callback racing with removal fails the watched
     * check; removal errors are swallowed.
     */
    private fun releaseObserver() {
        val controller = watched
        val listener = callback
        val manager = mediaManager
        val sessionListener = sessionsListener
        val selected = selectedListener
        watched = null
        callback = null
        sessionsListener = null
        selectedListener = null
        mediaManager = null

        if (controller != null && listener != null) {
            runCatching { controller.unregisterCallback(listener) }
        }
        if (sessionListener != null) {
            runCatching { manager?.removeOnActiveSessionsChangedListener(sessionListener) }
        }
        // The selection listener is only added on API 33 and later, so it is only removed there.
        if (Build.VERSION.SDK_INT >= 33 && selected != null) {
            runCatching { manager?.removeOnMediaKeyEventSessionChangedListener(selected) }
        }
    }

    private fun scheduleNext() {
        main.removeCallbacks(tick)
        // Poll every 250 ms while a live link still awaits video or a resume is pending;
        // otherwise wait for the policy's next deadline, if any.
        if (
            link.owner == null ||
            link.physicallyDetached ||
            link.sawReady && !policy.hasPending
        ) {
            // When nextDeadlineDelay returns null, nothing is posted and polling waits for another
            // entry point or observer event.
            policy.nextDeadlineDelay(SystemClock.elapsedRealtime())
                ?.let { main.postDelayed(tick, it) }
        } else main.postDelayed(tick, 250)
    }

    /**
     * False once the cable is pulled, when no link owner exists, or when the supplier is absent or
     * throws.
     */
    private fun receivingVideo(): Boolean =
        !link.physicallyDetached && link.owner != null &&
            runCatching { ready?.invoke() == true }.getOrDefault(false)

    /**
     * Off the main looper the block is posted, so the call returns before the work runs.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() === Looper.getMainLooper()) block()
        else main.post(block)
    }

    private fun allowed(context: Context): Boolean =
        DelegatedDesktopAccess.isReady(context)
}
