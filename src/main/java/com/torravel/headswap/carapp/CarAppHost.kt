package com.torravel.headswap.carapp

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import androidx.car.app.model.TemplateWrapper
import com.torravel.headswap.AppLog
import com.torravel.headswap.R

/**
 * Хост сеанса car-app: одна сессия на процесс, её шаблон, разобранный [CarUi] и статус.
 * Вся работа идёт на собственном [HandlerThread].
 */
object CarAppHost {
    enum class Status { IDLE, CONNECTING, READY, REFUSED }

    /**
     * Every write to the private state below happens inside a handler post, so session, geometry
     * and mapper are only touched on this thread.
     */
    private val thread = HandlerThread("car-app-host").apply { start() }
    private val handler = Handler(thread.looper)
    private lateinit var app: Context

    /** Статус сеанса. [onChange] зовётся только при реальной смене. */
    @Volatile var status: Status = Status.IDLE
        private set(v) {
            if (field != v) {
                field = v
                onChange?.invoke()
            }
        }

    /** Пакет текущего сеанса; null — сеанса нет. */
    @Volatile var pkg: String? = null
        private set
    /** Последний шаблон от приложения. */
    @Volatile var template: TemplateWrapper? = null
        private set
    /** Разобранный шаблон; null — нет или не разобран. */
    @Volatile var ui: CarUi? = null
        private set
    /** Последний тост от приложения. Null — нет. */
    @Volatile var toast: CharSequence? = null
        private set
    /** Зовётся на смену [status], [ui] и [toast]. */
    @Volatile private var onChange: (() -> Unit)? = null
    /** Зовётся с пакетом, когда приложение отказало. */
    @Volatile var onRefused: ((String) -> Unit)? = null

    @Volatile var enabled: Boolean = true
        private set
    @Volatile var allowFor: (String) -> Boolean = { true }
    /** Масштаб по пакету; применяется при старте сеанса. */
    @Volatile var scaleFor: ((String) -> Float)? = null

    /** Собирать ли дамп пришедших шаблонов. */
    @Volatile private var dumpTemplates: Boolean = false

    private var session: CarAppSession? = null
    private var surface: Surface? = null
    private var sw = 0
    private var sh = 0
    private var areas: Triple<Int, Int, Int>? = null
    private var cropBox: Box? = null
    private var cropAreas: Triple<Int, Int, Int> = Triple(0, 0, 0)
    private var night: Boolean? = null
    private var scale: Float = 1f

    private var mapper: CarUiMapper? = null

    private fun log(line: String) = AppLog.i("CARAPP $line", false)

    private val events = object : CarAppSession.Events {
        override fun onReady(s: CarAppSession) {
            // The identity check drops events from a session that has since been replaced or
            // stopped.
            if (s === session) status = Status.READY
        }

        override fun onRefused(s: CarAppSession, why: CarAppRefusal) {
            if (s !== session) return
            CarAppCatalog.verdicts.refuse(s.target, why)
            // Cleared before stop() so any callback the stopped session still sends fails the
            // identity check above.
            session = null
            pkg = null
            s.stop()
            template = null
            ui = null
            status = Status.REFUSED
            onRefused?.invoke(s.target.pkg)
        }

        override fun onTemplate(s: CarAppSession, t: TemplateWrapper?) {
            if (s !== session) return
            template = t
            // A mapping failure is logged and leaves ui null instead of throwing on the host
            // thread; onChange still fires.
            ui = runCatching { mapper?.map(t?.template) }
                .onFailure { log("шаблон не разобран: ${it.javaClass.simpleName}: ${it.message}") }
                .getOrNull()
            if (dumpTemplates)
                CarTemplateDump.collect(t, ::log)
            onChange?.invoke()
        }

        override fun onToast(s: CarAppSession, text: CharSequence) {
            if (s !== session) return
            log("тост: $text")
            toast = text
            onChange?.invoke()
        }
    }

    /** Запускает сеанс с [target]; если он уже идёт с тем же пакетом — ничего не делает. */
    fun start(ctx: Context, target: CarAppTarget) {
        handler.post {
            app = ctx.applicationContext
            // The same package keeps the running session even if the service differs; scale and
            // cached state are not reset.
            session?.takeIf { it.target.pkg == target.pkg }?.let { return@post }  // та же — не дёргай
            session?.stop()
            log("старт ${target.pkg}/${target.service}")
            pkg = target.pkg
            // This runs only when a new session starts; without scaleFor, the previous scale
            // carries over.
            scaleFor?.let { scale = it(target.pkg) }
            template = null
            toast = null
            ui = null
            // Built once with the first context; its posted work runs on the host thread.
            if (mapper == null) mapper = CarUiMapper(app, units(app), { r -> handler.post { r() } })  // работа маппера — на потоке хоста
            status = Status.CONNECTING
            // Sends the current geometry right away, because any push() before this point had no
            // session to reach.
            session = CarAppSession(app, target, handler, events).also {
                it.start()
                it.update(view())
            }
        }
    }

    /** Останавливает сеанс и сбрасывает состояние. */
    fun stop() {
        handler.post {
            session?.stop()
            session = null
            pkg = null; template = null; toast = null; ui = null
            status = Status.IDLE
        }
    }

    /** Поверхность и её размер. */
    fun setSurface(s: Surface?, w: Int, hgt: Int) {
        handler.post { surface = s; sw = w; sh = hgt; push() }
    }

    /** Отступы зон по краям поверхности. */
    fun setAreas(leftPx: Int, rightPx: Int, topPx: Int) {
        handler.post { areas = Triple(leftPx, rightPx, topPx); push() }
    }

    fun setOnChange(cb: (() -> Unit)?) { onChange = cb }

    fun setEnabled(on: Boolean) { enabled = on }

    fun setDumpTemplates(on: Boolean) { dumpTemplates = on }

    /** Видимый кроп; пока задан, зоны считаются от него. */
    var crop: Box?
        get() = cropBox
        set(crop) {
            // Only crop, setCropAreas, setNight and setScale skip unchanged values; setSurface and
            // setAreas always push.
            handler.post { if (cropBox != crop) { cropBox = crop; push() } }
        }

    /** Отступы внутри кропа; хранятся как (left, right, top). */
    fun setCropAreas(leftPx: Int, topPx: Int, rightPx: Int) {
        handler.post {
            // Reordered from (left, top, right) so view() can pass first, second and third in the
            // same order as areas.
            val next = Triple(leftPx, rightPx, topPx)
            if (cropAreas != next) { cropAreas = next; push() }
        }
    }

    /** Ночь/день; null — не задано. */
    fun setNight(value: Boolean?) {
        handler.post { if (night != value) { night = value; push() } }
    }

    fun setScale(value: Float) {
        handler.post { if (scale != value) { scale = value; push() } }
    }

    /** Касание — в [CarAppSession.touch]. */
    fun touch(action: Int, index: Int, xs: FloatArray, ys: FloatArray) {
        handler.post { session?.touch(action, index, xs, ys) }
    }

    /** «Назад» — в [CarAppSession.back]. */
    fun back() {
        handler.post { session?.back() }
    }

    /** Передаёт intent в сессию; false, если пакета нет. */
    fun newIntent(i: Intent): Boolean {
        // pkg is read on the caller's thread. If the session ends before the post runs, the intent
        // is only logged and the method still returns true.
        if (pkg == null) return false
        handler.post {
            val current = session
            if (current != null) current.newIntent(i) else log("onNewIntent: сессии нет")
        }
        return true
    }

    fun click(i: Int) {
        handler.post { CarTemplateDump.click(i) }
    }

    /** Отправляет свежий снимок в сессию. */
    private fun push() {
        session?.update(view())
    }

    private fun units(c: Context) = CarUnits(
        c.getString(R.string.l_u_m), c.getString(R.string.l_u_km), c.getString(R.string.l_u_ft),
        c.getString(R.string.l_u_mi), c.getString(R.string.l_u_yd), c.getString(R.string.l_u_min),
        c.getString(R.string.l_u_h),
    )

    /** Свежий снимок: поверхность, размер, плотность, ночь и зоны. */
    private fun view(): CarAppSession.View {
        // Зоны: от кропа, если он есть; иначе из areas; иначе по умолчанию.
        val (visible, stable) = cropBox?.let {
            // If the crop gives no areas (null), this falls through to areas and then to the
            // defaults. While the crop yields areas, areas is ignored.
            CarAreas.of(it, cropAreas.first, cropAreas.second, cropAreas.third)
        } ?: areas?.let { (l, r, t) ->
            CarAreas.of(sw, sh, l, r, t) ?: CarAreas.default(sw, sh)
        } ?: CarAreas.default(sw, sh)
        return CarAppSession.View(surface, sw, sh, CarConfigMath.dpi(scale), night, visible, stable)
    }

}
