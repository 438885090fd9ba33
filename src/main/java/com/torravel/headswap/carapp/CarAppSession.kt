/*
 * Binds to another app's CarAppService and drives it through the car-app host protocol: app info
 * and API level, then handshake, then create, start and resume, after which the session counts as
 * ready. Every binder callback from that app is reposted onto h, and each asynchronous
 * continuation carries the generation value current when it was issued, so replies from an earlier
 * connection or arriving after stop() are dropped. The caller pushes View snapshots through
 * update(), which sends configuration, surface and area updates only when they differ from what
 * was last sent, and forwards input through touch(), newIntent() and back(). Templates are pulled
 * through the app manager and reported via Events, trip updates become turn and distance hints for
 * DesktopNavHints, and timeouts, failures or repeated deaths end in onRefused.
 */
package com.torravel.headswap.carapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.res.Configuration
import android.graphics.Rect
import android.location.Location
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import android.view.Surface

import androidx.car.app.AppInfo
import androidx.car.app.FailureResponse
import androidx.car.app.HandshakeInfo
import androidx.car.app.IAppHost
import androidx.car.app.IAppManager
import androidx.car.app.ICarApp
import androidx.car.app.ICarHost
import androidx.car.app.IOnDoneCallback
import androidx.car.app.ISurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Alert
import androidx.car.app.model.CarText
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.TemplateWrapper
import androidx.car.app.navigation.INavigationHost
import androidx.car.app.navigation.model.Trip
import androidx.car.app.serialization.Bundleable
import androidx.car.app.versioning.CarAppApiLevels

import com.torravel.headswap.AppLog
import com.torravel.headswap.aa.AaMetaSink
import com.torravel.headswap.aa.AaNavDistance
import com.torravel.headswap.aa.AaNavTurn
import com.torravel.headswap.aa.DesktopNavHints

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

// Сессия одного приложения: бинд к его CarAppService, рукопожатие, жизненный цикл,
// поверхность, шаблоны и навигация. Всё, что приходит из binder-потоков, перекладывается
// на наш handler; ответы устаревших поколений (gen) отбрасываются.
internal class CarAppSession(
    private val app: Context,
    val target: CarAppTarget,
    private val h: Handler,
    private val events: Events,
) {
    /**
     * Callbacks the session raises. Apart from a refusal raised directly inside start(), each
     * comes from work posted to h. A refusal does not stop the session, so more than one can
     * arrive; for example, both the app-info timer and the ready timer can fire for the same
     * connection.
     */
    interface Events {
        fun onReady(s: CarAppSession)
        fun onTemplate(s: CarAppSession, t: TemplateWrapper?)
        fun onRefused(s: CarAppSession, why: CarAppRefusal)
        fun onToast(s: CarAppSession, text: CharSequence)
    }

    /**
     * Display snapshot supplied through update(). w and h are converted to dp at dpi, night null
     * leaves the night mode undefined, and visible and stable become Rects for the app's surface
     * callback.
     */
    class View(
        // null — поверхности ещё нет
        val surface: Surface?,
        val w: Int,
        val h: Int,
        val dpi: Int,
        val night: Boolean?,
        val visible: Box,
        val stable: Box,
    )

    /**
     * A data class, so a different Surface, size or dpi compares unequal and makes
     * deliverSurface() destroy the old container before offering a new one.
     */
    private data class SurfaceContainerKey(val surface: Surface, val w: Int, val h: Int, val dpi: Int)

    private var carApp: ICarApp? = null
    private var ready = false
    /**
     * Bumped by connected(), lost() and stop(); posted continuations and timers compare their
     * captured value with it and do nothing on mismatch.
     */
    private var gen = 0
    private var view: View? = null
    /**
     * Uptime stamps of connection deaths, trimmed by noteDeath() to the last DEATH_WINDOW_MS.
     */
    private val deaths = ArrayDeque<Long>()
    private val touch = CarTouch()
    private var surfaceCb: ISurfaceCallback? = null
    private var lastTemplateLog: String? = null
    private var navigating = false           // навигацию объявило приложение
    private var conn: ServiceConnection? = null
    private var appManager: IAppManager? = null
    private var pending: Intent? = null      // интент, пришедший до готовности
    /**
     * Key of the container currently handed to surfaceCb; null means nothing is handed over.
     */
    private var delivered: SurfaceContainerKey? = null
    /**
     * sentConfig, sentVisible and sentStable hold the last values sent; setting them to null
     * forces a resend.
     */
    private var sentConfig: String? = null
    private var sentVisible: Box? = null
    private var sentStable: Box? = null
    /**
     * Set once by stop(); posted work checks it and becomes a no-op afterwards.
     */
    private var stopped = false
    /**
     * Uptime of the last Trip log line, used to throttle logging to one line per TRIP_LOG_MS.
     */
    private var lastTripLog = 0L

    private fun log(line: String) = AppLog.i("CARAPP ${target.pkg}: $line", false)

    // --- связь: host -----------------------------------------------------------------

    private val host = object : ICarHost.Stub() {
        // Reported to the caller as a FINISHED refusal; nothing is torn down here.
        override fun finish() {
            h.post {
                if (stopped) return@post
                log("приложение закрывает хост (finish)")
                refuse(CarAppRefusal.FINISHED)
            }
        }

        // Runs on a binder thread, so the set of logged types is concurrent and each type is
        // logged once. A null type is logged as "null" and gets no host.
        override fun getHost(type: String?): IBinder? {
            if (hostTypesLogged.add(type.toString())) {
                log("getHost $type")
            }
            return when (type) {
                "app" -> appHost.asBinder()
                "navigation" -> navHost.asBinder()
                else -> null
            }
        }

        // Only logged; the intent is not acted on.
        override fun startCarApp(intent: Intent?) {
            log("startCarApp $intent - не поддерживаем")
        }
    }
    /**
     * Concurrent because getHost() is not routed through h.
     */
    private val hostTypesLogged = ConcurrentHashMap.newKeySet<String>()
    /**
     * One log line for all sendLocation calls; the locations themselves are not kept.
     */
    private val locationLogged = AtomicBoolean(false)

    private val appHost = object : IAppHost.Stub() {
        // Pulls with the current generation, so the reply is dropped if the connection changes
        // first.
        override fun invalidate() {
            h.post { if (!stopped) pullTemplate(gen) }
        }

        // A null text is ignored before anything is posted.
        override fun showToast(text: CharSequence?, duration: Int) {
            if (text == null) return
            h.post { if (!stopped) events.onToast(this@CarAppSession, text) }
        }

        override fun sendLocation(location: Location?) {
            if (locationLogged.compareAndSet(false, true)) log("sendLocation")
        }

        // The alert is parsed only to log its id and title; a parsing failure just leaves the
        // details out.
        override fun showAlert(alert: Bundleable?) {
            val a = runCatching { alert?.get() as? Alert }.getOrNull()
            val details = runCatching { a?.let { " id=${it.id} \"${text(it.title)}\"" } }.getOrNull()
            log("showAlert${details.orEmpty()} - пока не рисуем")
        }

        override fun dismissAlert(id: Int) {}

        // A new callback resets delivered and both areas, so deliverSurface() offers the current
        // surface and areas to it from scratch. A null callback makes deliverSurface() return
        // early.
        override fun setSurfaceCallback(cb: ISurfaceCallback?) {
            h.post {
                if (stopped) return@post
                surfaceCb = cb
                delivered = null
                sentVisible = null
                sentStable = null
                deliverSurface()
            }
        }

        // No microphone is offered.
        override fun openMicrophone(request: Bundleable?): Bundleable? =
            null
    }

    private val navHost = object : INavigationHost.Stub() {
        // Marks navigation as active so that endNavigation() will later send status 0; status 1
        // goes to DesktopNavHints if a target is set.
        override fun navigationStarted() {
            h.post {
                if (stopped) return@post
                log("navigationStarted")
                navigating = true
                DesktopNavHints.target?.let {
                    runCatching { it.onNavStatus(1) }.onFailure {
                        log("в мост не ушло: ${it::class.java.simpleName}: ${it.message}")
                    }
                }
            }
        }

        // endNavigation() does nothing unless navigationStarted set the flag.
        override fun navigationEnded() {
            h.post {
                if (stopped) return@post
                log("navigationEnded")
                endNavigation()
            }
        }

        // Parsed on the binder thread. A null, unparsable or non-Trip bundle is dropped before
        // anything is posted.
        override fun updateTrip(b: Bundleable?) {
            val trip = runCatching { b?.get() as? Trip }
                .onFailure { log("Trip не разобран: ${it::class.java.simpleName}") }.getOrNull()
                ?: return
            h.post { if (!stopped) onTrip(trip) }
        }
    }

    // --- жизненный цикл --------------------------------------------------------------

    fun start() {
        // Every callback is reposted to h. onBindingDied acts only while this object is still
        // conn, so a died notice from a replaced connection is ignored.
        val c = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, b: IBinder) {
                h.post { if (!stopped) connected(ICarApp.Stub.asInterface(b)) }
            }
            override fun onServiceDisconnected(name: ComponentName) {
                h.post { if (!stopped) disconnected() }
            }
            override fun onBindingDied(name: ComponentName) {
                h.post { if (!stopped && conn === this) rebind() }
            }
        }
        // Explicit component from target, so only that package's service is bound.
        val i = Intent("androidx.car.app.CarAppService")
            .setComponent(ComponentName(target.pkg, target.service))
        // A SecurityException raises a PERMISSION refusal and returns without keeping the
        // connection. Any other exception is treated like a false result.
        val ok = try {
            app.bindService(i, c, Context.BIND_AUTO_CREATE or Context.BIND_IMPORTANT)
        } catch (e: SecurityException) {
            log("bindService: нет доступа (${e.message})")
            refuse(CarAppRefusal.PERMISSION); return
        } catch (e: Exception) {
            log("bindService упал: ${e::class.java.simpleName}: ${e.message}")
            false
        }
        log("bindService ${target.service} -> $ok")
        log("локация: ${CarAppLocation.of(app, target.pkg).describe()}")
        // On failure the connection is still unbound before the BIND refusal is raised.
        if (ok) conn = c else { runCatching { app.unbindService(c) }; refuse(CarAppRefusal.BIND) }
    }

    /**
     * Idempotent. gen++ voids every pending callback and timer first. The surface is released
     * before pause and stop, which are sent only if the handshake had completed. Then navigation
     * is ended and the service unbound.
     */
    fun stop() {
        if (stopped) return
        stopped = true
        gen++
        val ca = carApp; releaseSurface()
        if (ca != null && ready) {
            runCatching { ca.onAppPause(done("onAppPause")) }
            runCatching { ca.onAppStop(done("onAppStop")) }
        }
        endNavigation()
        conn?.let { runCatching { app.unbindService(it) } }
        conn = null; carApp = null; appManager = null; surfaceCb = null
        ready = false
        log("остановлен")
    }

    /**
     * The view is stored even before ready, so the handshake's onAppCreate uses it. The
     * configuration is resent only when configKey changes; an area-only change goes just through
     * deliverSurface().
     */
    fun update(v: View) {
        view = v
        if (stopped || !ready) return
        val ca = carApp ?: return
        val cfg = configKey(v)
        if (cfg != sentConfig) {
            sentConfig = cfg
            runCatching { ca.onConfigurationChanged(carConfig(v), done("onConfigurationChanged")) }
                .onFailure { log("onConfigurationChanged упал: ${it::class.java.simpleName}") }
        }
        deliverSurface()
    }

    fun touch(action: Int, index: Int, xs: FloatArray, ys: FloatArray) {
        // Without a surface callback, touch input is dropped. CarTouch turns raw pointer events
        // into a click, scroll or scale; null means no gesture yet.
        val cb = surfaceCb ?: return
        try {
            when (val g = touch.feed(action, index, xs, ys)) {
                is CarTouch.Click -> cb.onClick(g.x, g.y)
                is CarTouch.Scroll -> cb.onScroll(g.dx, g.dy)
                is CarTouch.Scale -> cb.onScale(g.x, g.y, g.factor)
                null -> {}
            }
        } catch (e: Exception) {
            log("касание не ушло: ${e::class.java.simpleName}")
        }
    }

    /**
     * Before ready, only the latest intent is kept, and resumed() replays it.
     */
    fun newIntent(i: Intent) {
        val ca = carApp
        if (ca == null || !ready) {
            pending = i
            log("onNewIntent отложен до готовности")
            return
        }
        pending = null
        val g = gen
        runCatching { ca.onNewIntent(i, done("onNewIntent")) }
            .onSuccess { log("onNewIntent ${i.action} ${i.dataString}") }
            .onFailure { log("onNewIntent упал: ${it::class.java.simpleName}") }
        // Each pull is scheduled relative to this call, at 150, 600 and 1500 ms, and is skipped if
        // the generation changed or the session stopped in between.
        for (delay in TEMPLATE_AFTER_INTENT_MS) {
            h.postDelayed({ if (g == gen && !stopped) pullTemplate(g) }, delay)
        }
    }

    fun back() {
        // With no app manager yet, the safe call yields null and nothing is sent.
        runCatching { appManager?.onBackPressed(done("onBackPressed")) }
            .onFailure { log("назад упал: ${it::class.java.simpleName}") }
    }

    // --- хендшейк -----------------------------------------------------------------------

    private fun connected(s: ICarApp) {
        // A new generation voids anything still pending from the previous connection, and all
        // per-connection state is reset.
        val g = ++gen
        log("подключён")
        carApp = s; appManager = null; surfaceCb = null; delivered = null
        sentVisible = null; sentStable = null; sentConfig = null
        ready = false; lastTemplateLog = null
        // got is touched only by code running on h: the app-info reply, its failure, and the 5 s
        // timer. A reply or failure therefore stops the timer from refusing again.
        var got = false
        h.postDelayed({
            if (g == gen && !got) { log("getAppInfo: нет ответа"); refuse(CarAppRefusal.NO_APP_INFO) }
        }, APP_INFO_TIMEOUT_MS)
        h.postDelayed({
            if (g == gen && !ready) { log("не поднялся за ${READY_TIMEOUT_MS / 1000} с"); refuse(CarAppRefusal.CREATE) }
        }, READY_TIMEOUT_MS)
        try {
            // CarAppPick.apiLevel picks a level from the app's min and latest and the host's
            // latest; null raises an API_LEVEL refusal.
            s.getAppInfo(callback(g, "getAppInfo", onFail = { got = true; refuse(CarAppRefusal.NO_APP_INFO) }, next = { b ->
                got = true
                val info = runCatching { b?.get() as? AppInfo }.getOrNull()
                val api = CarAppPick.apiLevel(
                    info?.minCarAppApiLevel, info?.latestCarAppApiLevel,
                    CarAppApiLevels.getLatest(),
                )
                log("AppInfo min=${info?.minCarAppApiLevel} latest=${info?.latestCarAppApiLevel}"
                    + " lib=${info?.libraryDisplayVersion}; API $api")
                if (api == null) refuse(CarAppRefusal.API_LEVEL) else handshake(g, s, api)
            }))
        } catch (e: Exception) {
            log("getAppInfo упал: ${e::class.java.simpleName}"); refuse(CarAppRefusal.NO_APP_INFO)
        }
    }

    /**
     * A chain of handshake, onAppCreate, onAppStart, onAppResume and resumed(). Each step is
     * issued only from the previous step's success, on h, in the same generation, and any failure
     * raises a refusal. The try covers only the first call; an exception inside a later step is
     * logged by callback(), and the 15 s ready timer then refuses with CREATE. sentConfig is
     * recorded before onAppCreate because that call already carries carConfig(view), so update()
     * does not resend the same configuration.
     */
    private fun handshake(g: Int, s: ICarApp, api: Int) {
        try {
            s.onHandshakeCompleted(Bundleable.create(HandshakeInfo(app.packageName, api)),
                callback(g, "handshake", onFail = { refuse(CarAppRefusal.HANDSHAKE) }, next = {
                    sentConfig = view?.let { configKey(it) }
                    s.onAppCreate(host, Intent(), carConfig(view),
                        callback(g, "onAppCreate", onFail = { refuse(CarAppRefusal.CREATE) }, next = {
                            s.onAppStart(callback(g, "onAppStart", onFail = { refuse(CarAppRefusal.CREATE) }, next = {
                                s.onAppResume(callback(g, "onAppResume", onFail = { refuse(CarAppRefusal.CREATE) }, next = {
                                    resumed(g, s)
                                }))
                            }))
                        }))
                }))
        } catch (e: Exception) {
            log("рукопожатие упало: ${e::class.java.simpleName}: ${e.message}"); refuse(CarAppRefusal.HANDSHAKE)
        }
    }

    /**
     * ready must be set before deliverSurface() and newIntent(), since both return early without
     * it. The app manager may arrive only after the surface, and the first template pull waits for
     * it.
     */
    private fun resumed(g: Int, s: ICarApp) {
        ready = true
        events.onReady(this)
        deliverSurface()
        pending?.let { newIntent(it) }
        s.getManager("app", callback(g, "getManager(app)", next = { b ->
            // менеджер приходит либо готовым IAppManager, либо голым IBinder
            val d = runCatching { b?.get() }.getOrNull()
            appManager = d as? IAppManager ?: (d as? IBinder)?.let { IAppManager.Stub.asInterface(it) }
            pullTemplate(g)
        }))
    }

    /**
     * Counts as a death; reaching MAX_DEATHS raises a DIED refusal.
     */
    private fun disconnected() {
        log("отключён")
        lost()
        noteDeath()
    }

    /**
     * A death is counted only while carApp is still set, so a binding that already went through
     * disconnected() is not counted twice. When the limit is reached, no rebind happens. Otherwise
     * the old binding is dropped and start() creates a fresh connection object.
     */
    private fun rebind() {
        log("бинд умер, привязываюсь заново")
        if (carApp != null) { lost(); if (noteDeath()) return }
        conn?.let { runCatching { app.unbindService(it) } }; conn = null
        start()
    }

    /**
     * The generation bump voids pending replies, and onTemplate(null) clears the shown template.
     * The sent values are reset later by connected().
     */
    private fun lost() {
        gen++
        carApp = null; appManager = null; surfaceCb = null; delivered = null
        ready = false
        endNavigation()
        events.onTemplate(this, null)
    }

    /**
     * Example: deaths at 0 s, 20 s and 50 s leave three stamps within 60 s, so the third returns
     * true with DIED. Deaths at 0 s, 30 s and 65 s drop the first, because 65 000 exceeds 60 000,
     * leaving two, so the result is false.
     */
    private fun noteDeath(): Boolean {
        val now = SystemClock.uptimeMillis()
        deaths += now
        while (deaths.isNotEmpty() && now - deaths.first() > DEATH_WINDOW_MS) deaths.removeFirst()
        if (deaths.size >= MAX_DEATHS) {
            log("падает ${deaths.size} раз за минуту")
            refuse(CarAppRefusal.DIED)
            return true
        }
        return false
    }

    /**
     * Only reports the refusal; state is not torn down here.
     */
    private fun refuse(why: CarAppRefusal) {
        if (stopped) return
        log("отказ: $why")
        events.onRefused(this, why)
    }

    // --- конфигурация и поверхность ----------------------------------------------------------

    private fun carConfig(v: View?): Configuration {
        // Starts from a copy of the device configuration, so fields not set below keep device
        // values.
        val c = Configuration(app.resources.configuration)
        // A missing or non-positive dpi falls back to BASE_DPI. Width and height in dp are set only for
        // a positive size. Otherwise the device values stay.
        val dpi = v?.dpi?.takeIf { it > 0 } ?: CarConfigMath.BASE_DPI
        if (v != null && v.w > 0 && v.h > 0) {
            c.screenWidthDp = CarConfigMath.dp(v.w, dpi)
            c.screenHeightDp = CarConfigMath.dp(v.h, dpi)
            // The smallest width is the lesser of the two dp values, matching either orientation.
            c.smallestScreenWidthDp = minOf(c.screenWidthDp, c.screenHeightDp)
        }
        c.densityDpi = dpi
        // тип интерфейса — машина; ночь — как сказала вьюха, иначе не задана
        val night = when (v?.night) {
            true -> Configuration.UI_MODE_NIGHT_YES
            false -> Configuration.UI_MODE_NIGHT_NO
            null -> Configuration.UI_MODE_NIGHT_UNDEFINED
        }
        // The device's type and night bits are cleared, then TYPE_CAR and the chosen night value
        // are set; every other uiMode bit is kept.
        c.uiMode = night or (c.uiMode and (Configuration.UI_MODE_TYPE_MASK or Configuration.UI_MODE_NIGHT_MASK).inv() or
            Configuration.UI_MODE_TYPE_CAR)
        return c
    }

    /**
     * Covers exactly the View fields that carConfig reads, so a change of surface or areas alone
     * never triggers onConfigurationChanged. Example: "1280x720@160 night=null".
     */
    private fun configKey(v: View) =
        "${v.w}x${v.h}@${v.dpi} night=${v.night}"

    /**
     * A surface is wanted only with a positive size and a valid Surface. Example: resizing from
     * 1280x720 to 1280x800 on the same Surface changes the key, so the old container is destroyed,
     * the new one offered, and both areas resent. delivered and the sent areas are updated only
     * after their calls return, so a call that throws is retried on the next update. Areas are
     * compared by equals and sent only while a surface is wanted.
     */
    private fun deliverSurface() {
        val cb = surfaceCb ?: return
        if (!ready) return
        val v = view
        val want = if (v != null && v.w > 0 && v.h > 0 && v.surface?.isValid == true) {
            SurfaceContainerKey(requireNotNull(v.surface), v.w, v.h, v.dpi)
        } else null
        try {
            if (delivered != null && delivered != want) releaseSurface()
            if (want != null && delivered == null) {
                cb.onSurfaceAvailable(Bundleable.create(
                    SurfaceContainer(want.surface, want.w, want.h, want.dpi)),
                    done("onSurfaceAvailable"))
                delivered = want
                sentVisible = null; sentStable = null  // для новой поверхности области шлём заново
                log("поверхность ${want.w}x${want.h} dpi=${want.dpi} отдана")
            }
            if (want != null && v != null) {
                var changed = false
                if (v.visible != sentVisible) {
                    cb.onVisibleAreaChanged(rect(v.visible), done("onVisibleAreaChanged"))
                    sentVisible = v.visible; changed = true
                }
                if (v.stable != sentStable) {
                    cb.onStableAreaChanged(rect(v.stable), done("onStableAreaChanged"))
                    sentStable = v.stable; changed = true
                }
                if (changed) log("области visible=${rect(v.visible).toShortString()}"
                    + " stable=${rect(v.stable).toShortString()}")
            }
        } catch (e: Exception) {
            log("поверхность не отдана: ${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * delivered is cleared before calling out, so a failing onSurfaceDestroyed is not repeated.
     * The notice goes to whatever callback is current.
     */
    private fun releaseSurface() {
        val k = delivered ?: return
        delivered = null
        log("поверхность ${k.w}x${k.h} забрана")
        runCatching { surfaceCb?.onSurfaceDestroyed(
            Bundleable.create(SurfaceContainer(k.surface, k.w, k.h, k.dpi)),
            done("onSurfaceDestroyed")) }
    }

    private fun rect(b: Box) = Rect(b.left, b.top, b.right, b.bottom)

    // --- шаблоны ------------------------------------------------------------------------------

    private fun pullTemplate(g: Int) {
        // Without an app manager there is nothing to pull. quiet suppresses the per-success log,
        // and an unparsable template is reported as null.
        val mgr = appManager ?: return
        try {
            mgr.getTemplate(callback(g, "getTemplate", quiet = true, next = { b ->
                val t = runCatching { b?.get() as? TemplateWrapper }.getOrNull()
                logTemplate(t)
                events.onTemplate(this@CarAppSession, t)
            }))
        } catch (e: Exception) {
            log("getTemplate упал: ${e::class.java.simpleName}")
        }
    }

    private fun logTemplate(t: TemplateWrapper?) {
        // buildString is inline, so the return exits logTemplate: a null template is neither
        // logged nor remembered.
        val id = buildString {
            val inner = t?.template ?: return
            append(inner::class.java.simpleName)
            if (inner is MessageTemplate) {
                // Newlines are flattened and at most MESSAGE_LOG_CHARS characters are kept. The
                // line is logged only when it differs from the last one.
                val m = text(inner.message).replace("\n", " ")
                append(": \"").append(m.take(MESSAGE_LOG_CHARS)).append('"')
            }
        }
        if (id != lastTemplateLog) {
            lastTemplateLog = id
            log("шаблон $id")
        }
    }

    // --- навигация ----------------------------------------------------------------------------

    private fun endNavigation() {
        // Called from navigationEnded, lost() and stop(); the flag makes status 0 go out once per
        // started navigation.
        if (!navigating) return
        navigating = false
        DesktopNavHints.target?.let {
            runCatching { it.onNavStatus(0) }.onFailure {
                log("в мост не ушло: ${it::class.java.simpleName}: ${it.message}")
            }
        }
    }

    private fun onTrip(t: Trip) {
        // Only the first step and the first estimates are used.
        val step = t.steps.firstOrNull()
        val estimate = t.stepTravelEstimates.firstOrNull()
        val destinationEstimate = t.destinationTravelEstimates.firstOrNull()
        val maneuver = step?.maneuver
        val distanceToStep = estimate?.remainingDistance?.let { CarTrip.meters(it.displayDistance, it.displayUnit) }
        val now = SystemClock.uptimeMillis()
        if (now - lastTripLog > TRIP_LOG_MS) {
            lastTripLog = now
            val icon = runCatching { maneuver?.icon?.icon?.bitmap?.let { "${it.width}x${it.height}" } }.getOrNull()
            log("Trip: манёвр ${maneuver?.type} cue=\"${text(step?.cue)}\" дорога=\"${text(step?.road)}\""
                + " до манёвра $distanceToStep м, loading=${t.isLoading}, иконка $icon")
        }
        // Hints are sent only when step, estimate, maneuver and its distance are all present; the
        // log above runs regardless.
        if (step == null || estimate == null || maneuver == null || distanceToStep == null) return
        // An empty road name falls back to the cue. A roundabout exit of 0 or less is sent as
        // null.
        val road = text(step.road).ifEmpty { text(step.cue) }
        sink { nav ->
            nav.onNavTurn(AaNavTurn(CarTrip.turnFor(maneuver.type), road, "CARAPP/${maneuver.type}",
                maneuver.roundaboutExitNumber.takeIf { it > 0 }, null))
            // A negative remaining time becomes null; an empty current road is also sent as null.
            val timeToStep = estimate.remainingTimeSeconds.toInt().takeIf { it >= 0 }
            val distanceToDestination = destinationEstimate?.remainingDistance
                ?.let { CarTrip.meters(it.displayDistance, it.displayUnit) }
            val currentRoad = text(t.currentRoad).ifEmpty { null }
            nav.onNavDistance(AaNavDistance(distanceToStep, timeToStep, distanceToDestination, currentRoad))
        }
    }

    /**
     * With no target, the block is skipped. Throwable is caught, so even errors from the target
     * are only logged.
     */
    private inline fun sink(block: (AaMetaSink) -> Unit) {
        val nav = DesktopNavHints.target ?: return
        try {
            block(nav)
        } catch (e: Throwable) {
            log("в мост не ушло: ${e::class.java.simpleName}: ${e.message}")
        }
    }

    /**
     * A null text becomes an empty string.
     */
    private fun text(t: CarText?): String = t?.toCharSequence()?.toString().orEmpty()

    /**
     * A FailureResponse becomes its error type plus the first three stack-trace lines joined by "
     * | ". Any other payload uses toString, and a parsing failure gives "?".
     */
    private fun failText(r: Bundleable?): String = runCatching {
        when (val f = r?.get()) {
            is FailureResponse -> "type=${f.errorType} " + f.stackTrace.lineSequence().take(3).joinToString(" | ")
            else -> f.toString()
        }
    }.getOrNull() ?: "?"

    // ответ приходит в binder-потоке; продолжение исполняется на handler и только в своём поколении
    private fun callback(
        g: Int,
        what: String,
        quiet: Boolean = false,
        onFail: (() -> Unit)? = null,
        next: (Bundleable?) -> Unit,
    ) = object : IOnDoneCallback.Stub() {
        // The success is logged right away on the binder thread. An exception from next is logged
        // but raises no refusal.
        override fun onSuccess(r: Bundleable?) {
            if (!quiet) log("$what: ок")
            h.post {
                if (g == gen && !stopped) {
                    runCatching { next(r) }
                        .onFailure { log("после $what: ${it::class.java.simpleName}: ${it.message}") }
                }
            }
        }

        // Without onFail, a failure is only logged; with it, onFail runs on h under the same
        // generation check.
        override fun onFailure(r: Bundleable?) {
            log("$what: отказ ${failText(r)}")
            if (onFail != null) {
                h.post { if (g == gen && !stopped) onFail() }
            }
        }
    }

    /**
     * Fire-and-forget: no generation check and nothing posted. Only failures are logged.
     */
    private fun done(what: String) = object : IOnDoneCallback.Stub() {
        override fun onFailure(r: Bundleable?) {
            log("$what: отказ ${failText(r)}")
        }

        override fun onSuccess(r: Bundleable?) {}
    }

    private companion object {
        const val APP_INFO_TIMEOUT_MS = 5000L
        /**
         * Measured from connected(), not from bindService.
         */
        const val READY_TIMEOUT_MS = 15000L
        const val DEATH_WINDOW_MS = 60000L
        /**
         * Deaths counted within DEATH_WINDOW_MS; reaching this count raises DIED and stops
         * rebinding.
         */
        const val MAX_DEATHS = 3
        const val MESSAGE_LOG_CHARS = 120
        const val TRIP_LOG_MS = 3000L
        /**
         * Delays from the newIntent call itself; each is posted separately, so they do not add up.
         */
        val TEMPLATE_AFTER_INTENT_MS = longArrayOf(150L, 600L, 1500L)
    }
}
