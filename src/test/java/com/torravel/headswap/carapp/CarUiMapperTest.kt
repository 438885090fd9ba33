/*
 * Runs CarUiMapper under Robolectric on hand-built car-app templates and checks the CarUi models
 * it returns. Covered are span text rendered with local unit labels, list flattening and
 * selection, the split of navigation action strips, primary buttons, toggles and click logging.
 * Templates are built from small helpers that fill positional constructors, so each test states
 * only the fields it cares about. Callbacks wired into the templates record into local variables,
 * and invoking the mapped model's lambdas shows that each reaches its delegate.
 */
package com.torravel.headswap.carapp

import android.text.SpannableString
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.CarText
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnCheckedChangeDelegate
import androidx.car.app.model.OnSelectedDelegate
import androidx.car.app.model.Row
import androidx.car.app.model.SectionedItemList
import androidx.car.app.model.Toggle
import androidx.car.app.navigation.model.MapController
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.Maneuver
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.Step
import com.torravel.headswap.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CarUiMapperTest {
    /**
     * The units are the labels the mapper writes after numbers. The trailing lambda invokes each
     * block it gets straight away on the calling thread, so delegate callbacks have run by the
     * next assertion.
     */
    private val mapper = CarUiMapper(RuntimeEnvironment.getApplication(), CarUnits("m", "km", "ft", "mi", "yd", "min", "h")) { it() }
    /**
     * An app-type icon with no image, enough for an icon span or an action icon.
     */
    private val icon = CarIcon(null, null, CarIcon.TYPE_APP_ICON)

    private fun text(s: CharSequence) = CarText.create(s)
    private fun action(title: String, type: Int = Action.TYPE_CUSTOM, icon: CarIcon? = null, flags: Int = 0) =
        Action(text(title), icon, type, flags, true, null, null)
    private fun row(title: String, toggle: Toggle? = null, number: Int = -1) =
        Row(text(title), emptyList(), null, toggle, false, true, number, null)
    /**
     * The trailing text is the list's empty message, which shows up as plain.empty below.
     */
    private fun items(vararg rows: Any, selected: Int = -1, select: OnSelectedDelegate? = null) =
        ItemList(rows.toList(), selected, select, text("none"))

    @Test fun spansTakeLocalUnitsAndListsFlattenOrKeepTheirSelection() {
        // The spans cover single placeholder characters: x at 3, y at 12 and ^ at 14.
        val s = SpannableString("in x, about y ^").apply {
            setSpan(DistanceSpan(Distance(2.0, CarTrip.UNIT_MILES)), 3, 4, 0)
            setSpan(DurationSpan(3660), 12, 13, 0)
            setSpan(CarIconSpan(icon), 14, 15, 0)
        }
        // 2 miles shows as "2 mi", and 3660 s = 61 min shows as "1 h 1 min". The icon span's
        // character leaves no text behind, and nothing trails the duration.
        assertEquals("in 2 mi, about 1 h 1 min", mapper.text(text(s)))
        val sections = listOf(SectionedItemList(items(row("A")), text("1")), SectionedItemList(items(row("B")), text("2")))
        val flat = mapper.map(ListTemplate(Header(text("Head"), null, null), text("Own"), action("", Action.TYPE_BACK),
            null, sections, null, false)) as CarUi.Panel
        // The header's title wins over the template's own title, and the two sections' rows are
        // joined in order.
        assertEquals("Head" to listOf("A", "B"), flat.title to flat.rows.map { it.title })
        // A TYPE_BACK action becomes the panel's back entry, with the standard icon value 3.
        assertEquals(3, flat.back!!.icon!!.standard)
        var picked = -1
        val one = mapper.map(ListTemplate(null, text("Own"), null, items(row("A"), row("B"), selected = 1,
            select = { i, _ -> picked = i }), emptyList(), null, false)) as CarUi.Panel
        // Without a header, the template's own title is used, and index 1 stays selected.
        assertEquals("Own" to 1, one.title to one.selected)
        // Picking row 0 reaches the delegate with index 0.
        one.select!!(0)
        assertEquals(0, picked)
        val plain = mapper.map(ListTemplate(null, null, null, items(selected = 1), emptyList(), null, false)) as CarUi.Panel
        // With no select delegate the selection is reported as -1 and select is null, and the
        // list's empty message comes through.
        assertEquals(Triple(-1, null, "none"), Triple(plain.selected, plain.select, plain.empty))
    }

    @Test fun navigationSplitsItsActionsAndContentTakesTheMapsStrip() {
        val nav = mapper.map(NavigationTemplate(
            RoutingInfo(Step(text("Keep left"), Maneuver(7, 0, null), text("")), Distance(1.25, CarTrip.UNIT_KILOMETERS_P1), false),
            null, ActionStrip(listOf(action("Stop"), action("Mute", icon = icon), action("Search"))),
            ActionStrip(listOf(action("pan", CarActions.TYPE_PAN), action("zoom"))), CarColor(CarColor.TYPE_DEFAULT, 1, 2),
        )) as CarUi.Nav
        // 1.25 km is shown to one decimal as "1,3 km", and the step's cue becomes the road text.
        assertEquals("1,3 km" to "Keep left", nav.maneuver!!.distance to nav.maneuver!!.road)
        assertEquals(listOf("Stop", "Mute"), nav.actions.map { it.title })
        // Of the three strip actions, the first two stay as actions and the last becomes the end
        // action.
        assertEquals("Search", nav.end!!.title)
        // The pan action is dropped from the map strip, and only zoom remains.
        assertEquals(listOf("zoom"), nav.mapActions.map { it.title })
        // A TYPE_DEFAULT color gives no background.
        assertNull(nav.background)
        val message = MessageTemplate(null, text("T"), null, text("No route"), null, emptyList(), ActionStrip(listOf(action("own"))), false)
        val panel = mapper.map(MapWithContentTemplate(message, ActionStrip(listOf(action("outer"))),
            MapController(ActionStrip(listOf(action("pan", CarActions.TYPE_PAN), action("zoom")))))) as CarUi.Panel
        // The message text becomes the panel's only row.
        assertEquals(listOf("No route"), panel.rows.map { it.title })
        // The outer strip replaces the message's own "own" action, and the map controller's strip
        // again loses its pan action.
        assertEquals(listOf("outer") to listOf("zoom"), panel.actions.map { it.title } to panel.mapActions.map { it.title })
    }

    @Test fun aClickAnsweredWithAnEmptyReplyLogsNoFailure() {
        // The click delegate answers at once with onSuccess(null), an empty reply.
        val click = Action(text("Next turn"), null, Action.TYPE_CUSTOM, 0, true, null) { cb -> cb.onSuccess(null) }
        val nav = mapper.map(NavigationTemplate(null, null, ActionStrip(listOf(click)), null, null)) as CarUi.Nav
        nav.end!!.click!!.send()
        // Only the press line is logged under the app's tag, with no failure line after it.
        assertEquals(listOf("CARAPP нажато: действие Next turn"), ShadowLog.getLogsForTag(AppLog.TAG).map { it.msg })
    }

    @Test fun rowsTogglesAndPrimaryButtons() {
        var checked: Boolean? = null
        val live = Toggle(false, true, OnCheckedChangeDelegate { on, _ -> checked = on })
        val preview = mapper.map(RoutePreviewNavigationTemplate(null, text("Routes"), null,
            items(row("Fast", live, number = 2), row("Dead", Toggle(true, false, null))), action("Go"), null, null, false)) as CarUi.Panel
        val (fast, dead) = preview.rows
        // A row built with -1 reports 0, while 2 passes through.
        assertEquals(2 to 0, fast.number to dead.number)
        // Changing the live toggle reaches its delegate with the new state.
        fast.toggle!!.change!!(true)
        assertEquals(true, checked)
        // A toggle with no delegate gets no change callback.
        assertNull(dead.toggle!!.change)
        // The preview's navigate action is its single button and counts as primary, as does a
        // message action flagged FLAG_PRIMARY.
        assertTrue(preview.buttons.single().primary)
        assertTrue((mapper.map(MessageTemplate(null, null, null, text("m"), null,
            listOf(action("Ok", flags = Action.FLAG_PRIMARY)), null, false)) as CarUi.Panel).buttons.single().primary)
    }
}
