/*
 * Turns a car app library Template into a CarUi snapshot that holds plain data and callbacks for
 * the screen. map picks a builder by template type. Most builders end in panel or build a
 * CarUi.Panel directly, and they share the action, row, text, image and tint helpers. Every user
 * callback wraps a host delegate in a closure that goes through post, writes a log line, and sends
 * the event with an OnDoneCallback that only logs refusals. Text comes out flat, with distance and
 * duration spans rewritten in the configured units, and images get keys so that equal pictures can
 * be recognised.
 */
package com.torravel.headswap.carapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Spanned

import androidx.car.app.OnDoneCallback
import androidx.car.app.model.Action
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarIconSpan
import androidx.car.app.model.CarText
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.DurationSpan
import androidx.car.app.model.GridItem
import androidx.car.app.model.GridTemplate
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapTemplate
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.navigation.model.PlaceListNavigationTemplate
import androidx.car.app.navigation.model.RoutePreviewNavigationTemplate
import androidx.car.app.navigation.model.RoutingInfo
import androidx.car.app.navigation.model.TravelEstimate
import androidx.car.app.serialization.Bundleable
import androidx.core.graphics.drawable.IconCompat

import com.torravel.headswap.AppLog
import com.torravel.headswap.launcher.LauncherModel

/**
 * Преобразует шаблон Car [Template] в снимок экрана [CarUi] (данные + обратные
 * вызовы). Обратные вызовы в приложение выполняются через [post].
 */
class CarUiMapper(
    private val app: Context,
    private val units: CarUnits,
    private val post: (() -> Unit) -> Unit
) {

    /**
     * Returns null only for a null template; any template type not listed below becomes
     * CarUi.Unknown with its simple class name.
     */
    fun map(t: Template?): CarUi? {
        if (t == null) return null
        // PlaceList and RoutePreview both go through panel. Only RoutePreview supplies a button,
        // its navigate action, and it is forced primary. For Grid, non-GridItem entries are
        // dropped, and the header's end actions replace the action strip only when that list is
        // non-empty; an empty list falls back to the strip.
        return when (t) {
            is NavigationTemplate -> nav(t)
            is PlaceListNavigationTemplate ->
                panel(
                    title(t.header, t.title), back(t.header, t.headerAction),
                    t.itemList, emptyList(),
                    t.actionStrip?.actions, t.mapActionStrip?.actions,
                    t.isLoading,
                )
            is RoutePreviewNavigationTemplate ->
                panel(
                    title(t.header, t.title), back(t.header, t.headerAction),
                    t.itemList, listOfNotNull(t.navigateAction),
                    t.actionStrip?.actions, t.mapActionStrip?.actions,
                    t.isLoading, primaryButtons = true,
                )
            is MapTemplate -> mapTemplate(t)
            is GridTemplate ->
                CarUi.Grid(
                    title(t.header, t.title), back(t.header, t.headerAction),
                    t.singleList?.items.orEmpty().mapNotNull { (it as? GridItem)?.let(::gridItem) },
                    t.isLoading,
                    actions = (t.header?.endHeaderActions?.takeIf(List<*>::isNotEmpty)
                        ?: t.actionStrip?.actions.orEmpty()).map(::action),
                )
            is SearchTemplate -> search(t)
            is ListTemplate -> listTemplate(t, null, null)
            is MessageTemplate -> message(t, null, null)
            is MapWithContentTemplate -> mapWithContent(t)
            else -> CarUi.Unknown(t::class.java.simpleName)
        }
    }

    /**
     * The maneuver exists only when navigationInfo is a RoutingInfo with a current step that is
     * not loading. Any other navigation info, or none, gives a null maneuver while the ETA,
     * actions and background are still filled.
     */
    private fun nav(t: NavigationTemplate): CarUi.Nav {
        val info = t.navigationInfo as? RoutingInfo
        val step = info?.currentStep
        val maneuver = step?.maneuver
        val m = info?.let {
            if (step == null || it.isLoading) return@let null
            // Missing maneuver fields default to 0, and a missing current distance gives an empty
            // string. The road name is used first, and the cue replaces it only when the road text
            // is empty.
            CarManeuver(
                image(maneuver?.icon), maneuver?.type ?: 0,
                it.currentDistance
                    ?.let { d -> CarFormat.distance(d.displayDistance, d.displayUnit, units) }.orEmpty(),
                text(step.road).ifEmpty { text(step.cue) },
                maneuver?.roundaboutExitNumber ?: 0,
            )
        }
        // The last strip action with a title and no icon is the end action; the rest stay the
        // navigation actions.
        val (nav, close) = CarActions.splitEnd(t.actionStrip?.actions.orEmpty(),
            hasIcon = { it.icon != null },
            title = { text(it.title) })
        // loading is true only for a RoutingInfo that reports loading. Map strip actions pass
        // through CarActions.visibleMapActions, keyed by each action's type, before being
        // converted.
        return CarUi.Nav(
            maneuver = m,
            eta = eta(t.destinationTravelEstimate),
            loading = info?.isLoading == true,
            actions = nav.map(::action),
            end = close?.let(::action),
            mapActions = CarActions.visibleMapActions(t.mapActionStrip?.actions.orEmpty(), { it.type })
                .map(::action),
            background = tint(t.backgroundColor),
        )
    }

    /** Панель [MapTemplate]: содержимое [MapTemplate.getPane], если оно есть, иначе список элементов. */
    private fun mapTemplate(t: MapTemplate): CarUi.Panel {
        // A pane takes priority: its rows and actions become the panel. No row is selectable, map
        // actions are always empty, and the empty message is "".
        t.pane?.let { pane ->
            return CarUi.Panel(
                title(t.header, null), back(t.header, null),
                rows = pane.rows.map(::row), selected = -1, select = null,
                buttons = pane.actions.map(::action),
                actions = t.actionStrip?.actions.orEmpty().map(::action),
                mapActions = emptyList(),
                loading = pane.isLoading, empty = "",
            )
        }
        // Without a pane, the item list goes through panel with no buttons, no map actions and
        // loading false.
        return panel(
            title(t.header, null), back(t.header, null), t.itemList, emptyList(),
            t.actionStrip?.actions, null, false,
        )
    }

    /**
     * Shared builder for list-like panels. Buttons are flagged primary when primaryButtons is set
     * or the action carries FLAG_PRIMARY; strip actions use only the flag.
     */
    private fun panel(
        title: String,
        back: CarAction?,
        list: ItemList?,
        buttons: List<Action>,
        actions: List<Action>?,
        mapActions: List<Action>?,
        loading: Boolean,
        primaryButtons: Boolean = false,
    ): CarUi.Panel {
        val delegate = list?.onSelectedDelegate
        // Items that are not Row are skipped, so the row count can be lower than the item count. A
        // null list gives no rows and an empty no-items text.
        val rows = list?.items.orEmpty().mapNotNull { it as? Row }.map(::row)
        // A selected index is kept only when the list has a selection delegate. Without one, -1
        // marks no selection and select is null.
        val selected = if (delegate != null) (list?.selectedIndex ?: -1) else -1
        // select runs through post, logs the index and calls sendSelected. Any exception from the
        // delegate is caught by runCatching and not rethrown.
        return CarUi.Panel(
            title = title,
            rows = rows,
            selected = selected,
            select = delegate?.let { d ->
                { i: Int -> post { log("выбор $i"); runCatching { d.sendSelected(i, done("выбор $i")) } } }
            },
            back = back,
            buttons = buttons.map { action(it, primaryButtons) },
            actions = actions.orEmpty().map(::action),
            mapActions = CarActions.visibleMapActions(mapActions.orEmpty(), { it.type }).map(::action),
            loading = loading,
            empty = text(list?.noItemsMessage),
        )
    }

    /**
     * The outer template supplies the action strip, and the map controller supplies the map
     * actions; both replace the content's own actions for List and Message content. Any other
     * content is mapped alone through map, so the outer actions are not carried over, and the
     * nullable result of map is passed on.
     */
    private fun mapWithContent(t: MapWithContentTemplate): CarUi? {
        val mapActions = t.mapController?.mapActionStrip?.actions
        val strip = t.actionStrip?.actions
        return when (val content = t.contentTemplate) {
            is ListTemplate -> listTemplate(content, strip, mapActions)
            is MessageTemplate -> message(content, strip, mapActions)
            else -> map(content)
        }
    }

    /**
     * Панель для [ListTemplate]; при вложении в [MapWithContentTemplate] его действия
     * передаются в [stripOverride] и [mapOverride].
     */
    private fun listTemplate(
        t: ListTemplate,
        stripOverride: List<Action>?,
        mapOverride: List<Action>?,
    ): CarUi.Panel {
        // A non-null override wins even when it is an empty list; only a null override falls back
        // to the template's own strip.
        val strip = stripOverride ?: t.actionStrip?.actions
        // Sectioned lists are used only when there is no single list. All sections are flattened
        // in order, so sections of 2 and 3 rows give 5 rows. Section boundaries are lost,
        // selection is off and the empty message is "".
        if (t.singleList == null && t.sectionedLists.isNotEmpty()) {
            val flat = t.sectionedLists.flatMap { it.itemList.items }
            val rows = flat.mapNotNull { it as? Row }.map(::row)
            return CarUi.Panel(
                title = title(t.header, t.title),
                rows = rows,
                selected = -1,
                select = null,
                back = back(t.header, t.headerAction),
                buttons = emptyList(),
                actions = strip.orEmpty().map(::action),
                mapActions = CarActions.visibleMapActions(mapOverride.orEmpty(), { it.type }).map(::action),
                loading = t.isLoading,
                empty = "",
            )
        }
        // A single list, or no list at all, goes through panel; with neither, the panel has no
        // rows.
        return panel(
            title(t.header, t.title), back(t.header, t.headerAction), t.singleList,
            emptyList(), strip, mapOverride, t.isLoading,
        )
    }

    private fun message(
        t: MessageTemplate,
        stripOverride: List<Action>?,
        mapOverride: List<Action>?,
    ): CarUi.Panel {
        // the message is shown as a single row with the template icon
        val row = CarRow(
            title = text(t.message), texts = emptyList(),
            image = image(t.icon), toggle = null, browsable = false, number = 0, click = null,
        )
        // The template's own actions become the buttons, primary only if flagged. The outer strip
        // override applies as in listTemplate.
        return CarUi.Panel(
            title = title(t.header, t.title),
            rows = listOf(row),
            selected = -1,
            select = null,
            back = back(t.header, t.headerAction),
            buttons = t.actions.map(::action),
            actions = (stripOverride ?: t.actionStrip?.actions).orEmpty().map(::action),
            mapActions = CarActions.visibleMapActions(mapOverride.orEmpty(), { it.type }).map(::action),
            loading = t.isLoading,
            empty = "",
        )
    }

    /**
     * Back comes only from headerAction, with no header lookup. Text changes and submits are
     * posted to the search delegate; exceptions there are caught and dropped without a log line,
     * unlike clicks.
     */
    private fun search(t: SearchTemplate): CarUi.Search {
        val cb = t.searchCallbackDelegate
        return CarUi.Search(
            hint = t.searchHint.orEmpty(), initial = t.initialSearchText.orEmpty(),
            back = t.headerAction?.let(::action),
            rows = t.itemList?.items.orEmpty().mapNotNull { it as? Row }.map(::row),
            showKeyboard = t.isShowKeyboardByDefault,
            loading = t.isLoading,
            changed = { s -> post { runCatching { cb.sendSearchTextChanged(s, done("ввод")) } } },
            submitted = { s -> post { runCatching { cb.sendSearchSubmitted(s, done("поиск")) } } },
        )
    }

    /**
     * A null estimate gives a null ETA. A missing arrival time or remaining distance becomes an
     * empty string, the arrival clock follows LauncherModel.clock12h, and a default remaining-time
     * color gives a null tint.
     */
    private fun eta(e: TravelEstimate?): CarEta? = e?.let {
        CarEta(
            arrival = it.arrivalTimeAtDestination?.let { dt ->
                CarFormat.clock(dt.timeSinceEpochMillis, dt.zoneOffsetSeconds, LauncherModel.clock12h)
            }.orEmpty(),
            time = CarFormat.duration(it.remainingTimeSeconds, units),
            distance = it.remainingDistance
                ?.let { d -> CarFormat.distance(d.displayDistance, d.displayUnit, units) }.orEmpty(),
            timeColor = tint(it.remainingTimeColor),
        )
    }

    /**
     * Single-argument form, so it can be passed as a method reference where actions are never
     * forced primary.
     */
    private fun action(a: Action): CarAction = action(a, primary = false)

    /** [action], помеченное основным либо вызывающим ([primary]), либо флагом [Action.FLAG_PRIMARY]. */
    private fun action(a: Action, primary: Boolean): CarAction {
        // The action's own icon is preferred, and standardIcon is used only when image returns
        // null. The click label falls back to the type number when the title is empty.
        return CarAction(
            title = text(a.title),
            icon = image(a.icon) ?: standardIcon(a.type),
            type = a.type,
            primary = primary ||
                (a.flags and Action.FLAG_PRIMARY) != 0,
            enabled = a.isEnabled,
            background = tint(a.backgroundColor),
            click = click(a.onClickDelegate, "действие ${text(a.title).ifEmpty { "${a.type}" }}"),
        )
    }

    // standard actions without an icon of their own get a standard image
    private fun standardIcon(type: Int): CarImage? = when (type) {
        // Standard images have a loader that always returns null, so only the key and the number
        // identify them.
        Action.TYPE_APP_ICON -> CarImage("std:app", 5, null) { null }
        Action.TYPE_BACK -> CarImage("std:back", 3, null) { null }
        else -> null
    }

    /**
     * Secondary texts that are blank after flattening are removed. A toggle without a change
     * delegate keeps its state but gets a null change callback.
     */
    private fun row(r: Row): CarRow {
        val toggle = r.toggle
        return CarRow(
            title = text(r.title),
            texts = r.texts.orEmpty().map(::text).filter { it.isNotBlank() },
            image = image(r.image),
            toggle = toggle?.let { t ->
                CarToggle(
                    checked = t.isChecked, enabled = t.isEnabled,
                    change = t.onCheckedChangeDelegate?.let { cc ->
                        { checked: Boolean ->
                            post {
                                // The toggle event is logged before the delegate call, so the log
                                // shows the request even when sendCheckedChange throws and
                                // runCatching swallows it.
                                log("переключатель ${text(r.title)} -> $checked")
                                runCatching {
                                    cc.sendCheckedChange(checked, done("переключатель"))
                                }
                            }
                        }
                    },
                )
            },
            browsable = r.isBrowsable,
            // the API reports -1 when the row has no numeric decoration
            number = r.numericDecoration.coerceAtLeast(0),
            click = click(r.onClickDelegate, "строка ${text(r.title)}"),
        )
    }

    /**
     * Grid items keep their own loading flag separately from the template's.
     */
    private fun gridItem(g: GridItem): CarGridItem =
        CarGridItem(text(g.title), text(g.text), image(g.image), g.isLoading,
            click(g.onClickDelegate, "плитка ${text(g.title)}"))

    /**
     * A header title is preferred; the template's own title is used only when the header or its
     * title is null.
     */
    private fun title(h: Header?, fallback: CarText?): String = text(h?.title ?: fallback)

    /** Действие в начале заголовка [Header], иначе [fallback]. */
    private fun back(h: Header?, fallback: Action?): CarAction? =
        (h?.startHeaderAction ?: fallback)?.let(::action)

    /* A click is posted to the app; failures of the delegate are logged, not thrown. */
    private fun click(d: OnClickDelegate?, what: String): CarClick? = d?.let {
        // Only the post happens at click time; the delegate runs inside the posted block.
        // Exceptions are logged by class simple name, and a refusal reported through
        // OnDoneCallback is logged by done.
        CarClick {
            post {
                log("нажато: $what")
                runCatching { d.sendClick(done(what)) }
                    .onFailure { log("$what: ${it.javaClass.simpleName}") }
            }
        }
    }

    /**
     * The default color type counts as no tint and gives null, so only explicit colors reach the
     * UI.
     */
    private fun tint(c: CarColor?): CarTint? =
        c?.takeIf { it.type != CarColor.TYPE_DEFAULT }?.let { CarTint(it.type, it.color, it.colorDark) }

    /**
     * Строка из [CarText]: `DistanceSpan`/`DurationSpan` заменены текстом в наших единицах,
     * `CarIconSpan` убраны.
     */
    fun text(t: CarText?): String {
        // A null CarText gives "". Plain, unspanned text is returned as is and not trimmed.
        val cs = t?.toCharSequence() ?: return ""
        if (cs !is Spanned) return cs.toString()
        val spans = cs.getSpans(0, cs.length, Any::class.java)
        // Only distance, duration and icon spans are replaced; any other span, and a DistanceSpan
        // with no distance, leave their text untouched.
        val pieces = spans.mapNotNull { span ->
            val replacement = when (span) {
                is DistanceSpan -> span.distance
                    ?.let { CarFormat.distance(it.displayDistance, it.displayUnit, units) }
                is DurationSpan -> CarFormat.duration(span.durationSeconds, units)
                is CarIconSpan -> ""
                else -> null
            } ?: return@mapNotNull null
            Triple(cs.getSpanStart(span), cs.getSpanEnd(span), replacement)
        }.sortedBy { it.first }
        if (pieces.isEmpty()) return cs.toString()
        val sb = StringBuilder()
        var cursor = 0
        for ((start, end, repl) in pieces) {
            // A span that starts inside an already replaced range is skipped. For example, with
            // spans at 0..4 and 2..6, only the first is applied and the cursor moves to 4.
            if (start < cursor) continue
            // For "X to exit" with a DistanceSpan over 0..1, this appends "" and the formatted
            // distance, and the tail " to exit" is added after the loop.
            sb.append(cs, cursor, start).append(repl)
            cursor = end
        }
        sb.append(cs, cursor, cs.length)
        // Trimming happens only after replacement, so spaces left next to removed icon spans at
        // the ends are dropped.
        return sb.toString().trim()
    }

    /**
     * Изображение для [CarIcon]. Стандартные иконки без [IconCompat] получают ключ по типу;
     * прочие — ключ по ресурсу или содержимому картинки, иначе по идентичности объекта.
     */
    private fun image(ic: CarIcon?): CarImage? {
        // A null icon gives null, so callers such as action can fall back to a standard image.
        if (ic == null) return null
        val icon = ic.icon
        val tint = tint(ic.tint)
        // Without an IconCompat, a non-custom icon gets a key and number from its type and no
        // bitmap. A custom icon with nothing to draw gives null.
        if (icon == null) {
            return if (ic.type != CarIcon.TYPE_CUSTOM) {
                CarImage("std:${ic.type}", ic.type, tint) { null }
            } else null
        }
        val key = when (icon.type) {
            // Any exception while reading the resource fields leaves the key null, which falls
            // through to the identity key below.
            IconCompat.TYPE_RESOURCE -> runCatching { "res:${icon.resPackage}:${icon.resId}" }.getOrNull()
            IconCompat.TYPE_BITMAP, IconCompat.TYPE_ADAPTIVE_BITMAP ->
                runCatching { icon.bitmap?.let { "bmp:${it.width}x${it.height}:${pixelsHash(it)}" } }.getOrNull()
            else -> null
        }
        // The identity fallback gives a new key for every new icon object, even with equal
        // content. The bitmap is built only when the loader is invoked.
        return CarImage(key ?: "obj:${System.identityHashCode(icon)}", 0, tint)
        { composedBitmap(icon) }
    }

    /** Хеш пикселей, чтобы одинаковые картинки давали один ключ. */
    private fun pixelsHash(b: Bitmap): Int =
        IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }.contentHashCode()

    /**
     * Only TYPE_BITMAP returns the stored bitmap directly; adaptive bitmaps and other types are
     * drawn from their drawable. Any exception, or a drawable that fails to load, gives null.
     */
    private fun composedBitmap(inner: IconCompat): Bitmap? = runCatching {
        // plain bitmaps are used as is; anything else is drawn at its intrinsic size, 96 px if unknown
        if (inner.type == IconCompat.TYPE_BITMAP) inner.bitmap?.let { return it }
        val d = inner.loadDrawable(app) ?: return null
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: 96
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: 96
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { bmp ->
            d.setBounds(0, 0, w, h); d.draw(Canvas(bmp))
        }
    }.getOrNull()

    /**
     * Success is ignored; a failure reported by the app logs the action label.
     */
    private fun done(what: String): OnDoneCallback = object : OnDoneCallback {
        override fun onSuccess(r: Bundleable?) {}
        override fun onFailure(e: Bundleable) = log("$what: отказ приложения")
    }

    /**
     * Every line from this mapper carries the CARAPP prefix.
     */
    private fun log(line: String) = AppLog.i("CARAPP $line", false)
}
