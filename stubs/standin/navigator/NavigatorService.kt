// Stand-in for a third-party navigator car app (an outside host program): its Car App Library service answers the host's
// handshake and lifecycle, gives a navigation template with a trip, a list of places and actions, and logs the calls it gets.
package standin.navigator

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.IBinder
import android.text.SpannableString
import android.text.Spanned
import android.util.Log
import androidx.car.app.AppInfo
import androidx.car.app.HandshakeInfo
import androidx.car.app.IAppHost
import androidx.car.app.IAppManager
import androidx.car.app.ICarApp
import androidx.car.app.ICarHost
import androidx.car.app.IOnDoneCallback
import androidx.car.app.ISurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarText
import androidx.car.app.model.DateTimeWithZone
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.model.TemplateWrapper
import androidx.car.app.navigation.INavigationHost
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.navigation.model.Trip
import androidx.car.app.serialization.Bundleable
import java.util.concurrent.CopyOnWriteArrayList

/** The service a car-app host binds with the action `androidx.car.app.CarAppService`. */
class NavigatorService : Service() {
    override fun onBind(intent: Intent?): IBinder = NavigatorApp()

    companion object {
        const val PACKAGE = "standin.navigator"
    }
}

/** The app's side of the session, built for API levels [minApi] to 6. Its route is a fixed run of legs towards the chosen
 *  place; "Next turn" moves along it. */
class NavigatorApp(private val minApi: Int = 1) : ICarApp.Stub() {
    /** Every call and click the app got, oldest first. */
    val heard = CopyOnWriteArrayList<String>()
    @Volatile var surface: SurfaceContainer? = null
        private set
    @Volatile var visibleArea: Rect? = null
        private set
    @Volatile var hostApi = 0
        private set

    private class Leg(val type: Int, val road: String, val meters: Int, val exit: Int = 0)

    private val legs = listOf(Leg(7, "Main street", 850), Leg(33, "Ring road", 1200, exit = 2), Leg(8, "Harbour lane", 400))
    private val places = listOf("Home" to "geo:55.75,37.61", "Work" to "geo:55.80,37.55", "Airport" to "geo:55.97,37.41")
    private var appHost: IAppHost? = null
    private var navHost: INavigationHost? = null
    @Volatile private var leg = 0
    @Volatile private var listing = false

    private fun note(what: String) {
        heard += what
        Log.i("StandInNavigator", what)
    }

    private fun ok(cb: IOnDoneCallback?, value: Any? = null) = cb?.onSuccess(value?.let { Bundleable.create(it) })

    /**
     * The API range and the version string are fixed here, with the top level always 6 and the
     * lowest level taken from the constructor. The Car App Library instead builds its app info
     * from the minimum API level declared in the app's manifest and from the level and version of
     * the library itself.
     */
    override fun getAppInfo(cb: IOnDoneCallback?) { ok(cb, AppInfo(minApi, 6, "stand-in 1.0")) }

    override fun onHandshakeCompleted(info: Bundleable?, cb: IOnDoneCallback?) {
        hostApi = (info?.get() as? HandshakeInfo)?.hostCarAppApiLevel ?: 0
        note("handshake api $hostApi")
        ok(cb)
    }

    override fun onAppCreate(host: ICarHost?, intent: Intent?, config: Configuration?, cb: IOnDoneCallback?) {
        note("create car=${config?.uiMode?.and(Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_CAR} dpi=${config?.densityDpi}")
        appHost = IAppHost.Stub.asInterface(host?.getHost("app"))
        navHost = INavigationHost.Stub.asInterface(host?.getHost("navigation"))
        appHost?.setSurfaceCallback(surfaceCallback)
        ok(cb)
    }

    override fun onAppStart(cb: IOnDoneCallback?) { note("start"); ok(cb) }

    override fun onAppResume(cb: IOnDoneCallback?) {
        note("resume")
        ok(cb)
        navHost?.navigationStarted()
        sendTrip()
    }

    override fun onAppPause(cb: IOnDoneCallback?) { note("pause"); ok(cb) }

    override fun onAppStop(cb: IOnDoneCallback?) {
        note("stop")
        navHost?.navigationEnded()
        ok(cb)
    }

    override fun onNewIntent(intent: Intent?, cb: IOnDoneCallback?) {
        note("intent ${intent?.action} ${intent?.dataString}")
        intent?.dataString?.let { go(it) }
        ok(cb)
    }

    override fun onConfigurationChanged(config: Configuration?, cb: IOnDoneCallback?) {
        note("config dpi=${config?.densityDpi}")
        ok(cb)
    }

    override fun getManager(type: String?, cb: IOnDoneCallback?) {
        if (type == "app") ok(cb, manager) else cb?.onFailure(null)
    }

    private val manager = object : IAppManager.Stub() {
        override fun getTemplate(cb: IOnDoneCallback?) { ok(cb, TemplateWrapper.wrap(template())) }

        override fun onBackPressed(cb: IOnDoneCallback?) {
            note("back")
            listing = false
            ok(cb)
            appHost?.invalidate()
        }
    }

    private val surfaceCallback = object : ISurfaceCallback.Stub() {
        override fun onSurfaceAvailable(b: Bundleable?, cb: IOnDoneCallback?) {
            surface = b?.get() as? SurfaceContainer
            note("surface ${surface?.width}x${surface?.height}")
            drawMap()
            ok(cb)
        }

        override fun onVisibleAreaChanged(area: Rect?, cb: IOnDoneCallback?) { visibleArea = area; drawMap(); ok(cb) }

        override fun onStableAreaChanged(area: Rect?, cb: IOnDoneCallback?) { ok(cb) }

        override fun onSurfaceDestroyed(b: Bundleable?, cb: IOnDoneCallback?) { surface = null; note("surface gone"); ok(cb) }

        override fun onScroll(dx: Float, dy: Float) = note("map scroll $dx,$dy")

        override fun onScale(x: Float, y: Float, factor: Float) = note("map scale $factor")

        override fun onClick(x: Float, y: Float) = note("map click $x,$y")
    }

    /** The map: a plain field with the visible area marked, drawn into the host's surface. */
    private fun drawMap() {
        val s = surface?.surface ?: return
        runCatching {
            val c = s.lockCanvas(null)
            c.drawColor(Color.rgb(0xD8, 0xE4, 0xC8))
            visibleArea?.let { c.clipRect(it); c.drawColor(Color.rgb(0xE8, 0xF0, 0xDC)) }
            s.unlockCanvasAndPost(c)
        }
    }

    private fun go(where: String) {
        note("route to ${places.firstOrNull { it.second == where }?.first ?: where}")
        leg = 0
        listing = false
        refresh()
    }

    private fun refresh() {
        appHost?.invalidate()
        sendTrip()
    }

    private fun click(what: String, then: () -> Unit) = OnClickDelegate { cb ->
        note("click $what")
        then()
        cb?.onSuccess(null)
    }

    private fun text(s: CharSequence) = CarText.create(s)

    private fun action(title: String, then: () -> Unit) =
        Action(text(title), null, Action.TYPE_CUSTOM, 0, true, null, click(title, then))

    private fun step(l: Leg) = Step(text("Turn onto ${l.road}"), Maneuver(l.type, l.exit, null), text(l.road))

    /** Metres left to the end of the route from the start of the current leg. */
    private fun left() = legs.drop(leg).sumOf { it.meters }

    private fun estimate(meters: Int): TravelEstimate {
        val seconds = meters / 10L
        return TravelEstimate(Distance(meters.toDouble(), 1), seconds,
            DateTimeWithZone(System.currentTimeMillis() + seconds * 1000, 0), CarColor(CarColor.TYPE_CUSTOM, Color.GREEN, Color.GREEN))
    }

    private fun sendTrip() {
        val l = legs[leg]
        navHost?.updateTrip(Bundleable.create(Trip(listOf(step(l)), listOf(estimate(l.meters)), listOf(estimate(left())),
            text(if (leg == 0) "Station square" else legs[leg - 1].road), false)))
    }

    private fun template(): Template = if (listing) placesTemplate() else navTemplate()

    private fun navTemplate(): NavigationTemplate {
        val l = legs[leg]
        val actions = listOf(
            action("Places") { listing = true; appHost?.invalidate() },
            action("Next turn") { if (leg < legs.size - 1) leg++; refresh() },
            action("Stop") { navHost?.navigationEnded() },
        )
        return NavigationTemplate(RoutingInfo(step(l), Distance(l.meters.toDouble(), 1), false), estimate(left()),
            ActionStrip(actions), null, null)
    }

    private fun placesTemplate(): ListTemplate {
        val back = Action(null, null, Action.TYPE_BACK, 0, true, null, click("back") { listing = false; appHost?.invalidate() })
        val rows: List<Any> = places.map { (name, geo) ->
            val far = SpannableString("x km").apply { setSpan(DistanceSpan(Distance(12.5, 3)), 0, 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE) }
            Row(text(name), listOf(text(far)), null, null, false, true, -1, click(name) { go(geo) })
        }
        return ListTemplate(Header(text("Places"), back, null), null, null, ItemList(rows, -1, null, null), emptyList(),
            null, false)
    }
}
