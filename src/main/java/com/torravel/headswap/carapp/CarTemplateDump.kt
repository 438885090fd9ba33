/*
 * Walks a car-app template's object graph by reflection, building a text dump and collecting every
 * OnClickDelegate it meets into a shared list so that click can later fire one by index. Call
 * collect before click: each collect clears the list, so indices refer only to the latest walk.
 * Logging is skipped when the dump equals the previous logged one after every digit run is masked.
 */
package com.torravel.headswap.carapp

import android.os.IBinder
import android.os.IInterface

import androidx.car.app.OnDoneCallback
import androidx.car.app.model.CarColor
import androidx.car.app.model.CarIcon
import androidx.car.app.model.CarText
import androidx.car.app.model.Distance
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.TemplateWrapper
import androidx.car.app.serialization.Bundleable

import com.torravel.headswap.AppLog

import java.lang.reflect.Modifier
import java.util.IdentityHashMap

/**
 * Диагностический дамп шаблона в лог через рефлексию.
 * Клики – по найденным OnClickDelegate-объектам.
 */
object CarTemplateDump {
    /**
     * Filled in walk order, so each index equals the click number printed in the dump.
     */
    private val clicks = ArrayList<OnClickDelegate>()
    /**
     * Digit-masked text of the last dump that was logged.
     */
    private var lastKey = ""

    /** @param log куда печатать; null – только собрать [clicks], не шуметь. */
    fun collect(w: TemplateWrapper?, log: ((String) -> Unit)?) {
        clicks.clear()
        val t = w?.template ?: return
        val sb = StringBuilder()
        // The walk runs even without a log, because walking is what fills clicks.
        walk(t, 0, sb, IdentityHashMap())
        if (log == null) return
        // шаблон, совпадающий с прошлым с точностью до чисел, повторно не печатаем
        val key = sb.toString().replace(Regex("\\d+"), "#")
        if (key == lastKey) return
        lastKey = key
        log("шаблон ${t.javaClass.simpleName} (кликов ${clicks.size}):")
        sb.lineSequence().filter { it.isNotBlank() }.forEach { log("  $it") }
    }

    /** Тап #i: дёрнуть Delegate, ответ OnDone в лог. */
    fun click(idx: Int) {
        // An out-of-range or negative idx gives null and is only logged.
        val d = clicks.getOrNull(idx)
        if (d == null) {
            AppLog.i("CARAPP клик #$idx: нет такого (всего ${clicks.size})", false)
            return
        }
        // This catches only exceptions thrown by sendClick itself; the outcome arrives later
        // through the callback.
        runCatching {
            d.sendClick(object : OnDoneCallback {
                override fun onSuccess(response: Bundleable?) {
                    AppLog.i("CARAPP клик #$idx: ок", false)
                }

                override fun onFailure(response: Bundleable) {
                    AppLog.i("CARAPP клик #$idx: отказ", false)
                }
            })
        }.onFailure {
            AppLog.i("CARAPP клик #$idx упал: ${it.javaClass.simpleName}: ${it.message}", false)
        }
    }

    /**
     * Returns inline text for a value, an empty string to skip it silently, or null to let walk
     * descend into it.
     */
    private fun leaf(v: Any?): String? = when (v) {
        null -> ""
        is String -> "\"$v\""
        is Number, is Boolean, is Enum<*> -> v.toString()
        is CarText -> "\"${v.toCharSequence()}\""
        is CharSequence -> "\"$v\""
        is Distance -> "${v.displayDistance} unit${v.displayUnit}"
        is CarColor -> "color${v.type}"
        is CarIcon -> "icon(type ${v.type})"
        is OnClickDelegate -> {
            // Adding before building the label makes the printed number equal this delegate's new
            // index.
            clicks.add(v)
            "КЛИК #${clicks.size - 1}"
        }
        is IBinder, is IInterface -> ""
        else -> if (v.javaClass.simpleName.contains("Delegate")) "делегат ${v.javaClass.simpleName}" else null
    }

    private fun walk(o: Any?, depth: Int, sb: StringBuilder, seen: IdentityHashMap<Any, Boolean>) {
        val ind = "  ".repeat(depth)
        // Stops at null, below depth 9, or at an object already seen by identity, so cycles and
        // shared objects are printed once.
        if (o == null || depth > 9 || seen.put(o, true) != null) return
        var cl: Class<*>? = o.javaClass
        // Inherited fields are included by climbing superclasses up to Any.
        while (cl != null && cl != Any::class.java) {
            for (f in cl.declaredFields) {
                if (Modifier.isStatic(f.modifiers)) continue
                // Fields that cannot be read or hold null are skipped.
                val v = runCatching { f.isAccessible = true; f.get(o) }.getOrNull() ?: continue
                // For example, mTitle becomes title.
                val name = f.name.removePrefix("m").replaceFirstChar { it.lowercase() }
                val s = leaf(v)
                when {
                    s != null -> {
                        if (s.isNotEmpty()) sb.append(ind).append(name).append(" = ").append(s).append('\n')
                    }
                    v is Collection<*> -> {
                        if (v.isNotEmpty()) {
                            sb.append(ind).append(name).append(" [").append(v.size).append("]\n")
                            v.forEachIndexed { i, item ->
                                val lf = leaf(item)
                                sb.append(ind).append("  #").append(i).append(' ').append(lf ?: item?.javaClass?.simpleName).append('\n')
                                // Items without a leaf form are descended two levels deeper so
                                // they nest under their item line.
                                if (lf == null) walk(item, depth + 2, sb, seen)
                            }
                        }
                    }
                    // Other objects are descended only for androidx.car.app classes; anything else
                    // is dropped.
                    v.javaClass.name.startsWith("androidx.car.app.") -> {
                        sb.append(ind).append(name).append(": ").append(v.javaClass.simpleName).append('\n')
                        walk(v, depth + 1, sb, seen)
                    }
                }
            }
            cl = cl.superclass
        }
    }
}
