/*
 * Checks pure helpers behind the car screen with plain JUnit. Route links are reduced to geo:
 * points, and raw touch streams become clicks, zooms, scrolls and pinches through an injected
 * clock. Scale, crop and touch-mapping arithmetic is checked, as are per-build refusals and the
 * choice of car-app targets. Each case feeds fixed input and compares the exact result.
 */
package com.torravel.headswap.carapp

import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CarRulesTest {
    @Test fun routeLinksBecomeGeoPoints() {
        // The lat_to and lon_to query values give the point, latitude first.
        assertEquals("geo:55.75,37.61", RouteIntent.geoFor("yandexnavi://build_route_on_map?lat_to=55.75&lon_to=37.61"))
        // The query after the coordinates, here a zoom, is dropped.
        assertEquals("geo:55.7,37.6", RouteIntent.geoFor("geo:55.7,37.6?z=10"))
        assertEquals("geo:55.1,37.2", RouteIntent.geoFor("google.navigation:q=55.1,37.2"))
        // Parameters after the coordinates, such as &mode=d, stay out of the point.
        assertEquals("geo:55.1,37.2", RouteIntent.geoFor("google.navigation:q=55.1,37.2&mode=d"))
        // A zero point stands in front of the place in q.
        assertEquals("geo:55.7,37.6", RouteIntent.geoFor("geo:0,0?q=55.7,37.6"))
        // The %2C escapes are decoded, and the last ~-separated point wins over the first
        // (55.7,37.6).
        assertEquals("geo:55.8,37.7", RouteIntent.geoFor("yandexmaps://maps.yandex.ru/?rtext=55.7%2C37.6~55.8%2C37.7"))
        // A multi-stop route ends at its last !1d<lng>!2d<lat> pair.
        assertEquals("geo:55.9,37.5",
            RouteIntent.geoFor("https://www.google.com/maps/dir/Here/x/data=!4m2!1d37.1!2d55.2!1d37.5!2d55.9"))
        // The same data pattern on another host gives null. So does a latitude past 90, and so
        // does a non-map scheme.
        assertNull(RouteIntent.geoFor("https://example.com/maps/dir/!1d37.1!2d55.2"))
        assertNull(RouteIntent.geoFor("geo:91,10"))
        assertNull(RouteIntent.geoFor("tel:123"))
    }

    @Test fun touchesBecomeClicksZoomsScrollsAndPinches() {
        // The clock lambda reads now, so raising now moves time forward between gestures.
        var now = 1_000L
        val t = CarTouch { now }
        fun one(action: Int, x: Float, y: Float) = t.feed(action, x, y)
        one(MotionEvent.ACTION_DOWN, 100f, 100f)
        assertEquals(CarTouch.Click(100f, 100f), one(MotionEvent.ACTION_UP, 100f, 100f))
        now += 200
        one(MotionEvent.ACTION_DOWN, 110f, 105f)
        // A second tap 200 ms after the first, 10 and 5 px away from it, is a double-tap zoom by 2
        // at the second tap's point.
        assertEquals(CarTouch.Scale(110f, 105f, 2f), one(MotionEvent.ACTION_UP, 110f, 105f))
        now += 100
        one(MotionEvent.ACTION_DOWN, 0f, 0f)
        // A 10 px drag yields nothing yet. At 20 px it scrolls by the negated drag, and lifting
        // after a scroll gives no click.
        assertNull(one(MotionEvent.ACTION_MOVE, 0f, 10f))
        assertEquals(CarTouch.Scroll(0f, -20f), one(MotionEvent.ACTION_MOVE, 0f, 20f))
        assertNull(one(MotionEvent.ACTION_UP, 0f, 20f))
        one(MotionEvent.ACTION_DOWN, 0f, 0f)
        // Pointers at x 0 and 100 spread to 0 and 120. The span ratio 120/100 gives 1.2, and the
        // focus is their midpoint, x 60.
        t.feed(MotionEvent.ACTION_POINTER_DOWN, 1, floatArrayOf(0f, 100f), floatArrayOf(0f, 0f))
        assertEquals(CarTouch.Scale(60f, 0f, 1.2f), t.feed(MotionEvent.ACTION_MOVE, 0, floatArrayOf(0f, 120f), floatArrayOf(0f, 0f)))
        assertNull(one(MotionEvent.ACTION_UP, 0f, 0f))
    }

    @Test fun scaleAreasAndCropMath() {
        // Scale 0.5 gives 80, 5 stops at 640, and 0 falls back to 160.
        assertEquals(80, CarConfigMath.dpi(0.5f))
        assertEquals(640, CarConfigMath.dpi(5f))
        assertEquals(160, CarConfigMath.dpi(0f))
        // 1280 px at 320 dpi is 1280 × 160 / 320 = 640.
        assertEquals(640, CarConfigMath.dp(1280, 320))
        assertEquals(Box(461, 0, 1152, 720) to Box(461, 108, 1152, 720), CarAreas.default(1280, 720))
        val crop = CarAreas.crop(1280, 720, 1000, 600)
        // A 1000×600 area centred in 1280×720 starts at ((1280−1000)/2, (720−600)/2) = (140, 60).
        assertEquals(Box(140, 60, 1140, 660), crop)
        // Inside the crop, 25% and 50% give 140 + 250 = 390 and 60 + 300 = 360. Without a crop the
        // same fractions of 1280×720 give 320 and 360.
        assertEquals(390f to 360f, CarAreas.touch(25f, 50f, 100, 100, 1280, 720, crop))
        assertEquals(320f to 360f, CarAreas.touch(25f, 50f, 100, 100, 1280, 720, null))
        // The expected 100/110 equals 100 over 100 plus twice the 5.
        assertEquals(100f / 110f to true, CarTileFit.scale(100, 100, 5))
    }

    @Test fun verdictsHoldPerBuildAndApiLevelsAgree() {
        val v = CarAppVerdicts()
        val nav = CarAppTarget("nav.app", "nav.app.Service", 3, null)
        v.refuse(nav, CarAppRefusal.DIED)
        assertEquals(CarAppRefusal.DIED, v.refusal(nav))
        // A refusal holds for one version code only, so version 4 of the same target is not
        // refused. Clearing by package drops it for every version.
        assertNull(v.refusal(nav.copy(versionCode = 4)))
        v.clear("nav.app")
        assertNull(v.refusal(nav))
        // The first argument 5 against a limit of 4 gives null, a 7 is brought down to 5, and a 0
        // is raised to 1.
        assertNull(CarAppPick.apiLevel(5, null, 4))
        assertEquals(5, CarAppPick.apiLevel(null, 7, 5))
        assertEquals(1, CarAppPick.apiLevel(null, 0, 5))
        val own = CarAppTarget("own", "own.S", 1, null)
        val other = nav.copy(service = "nav.app.Second")
        // The own package drops out, and nav.app's second service does not replace its first.
        assertEquals(mapOf("nav.app" to nav), CarAppPick.targets(listOf(nav, own, other), "own"))
    }
}
