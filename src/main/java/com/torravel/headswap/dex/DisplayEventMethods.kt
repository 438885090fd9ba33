/*
 * Finds, by reflection, the setDisplayId and getDisplayId methods on two input event classes that
 * must be strict subclasses of a shared base type. It then moves events to a secondary display and
 * checks the change by reading it back. The methods are resolved lazily, only once they resolve
 * without error, and preflight forces that step early so a failure shows before any event is
 * handled. If no getter is found, readback falls back to parsing the event's text through
 * DisplayEventText.
 */
package com.torravel.headswap.dex

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal class DisplayEventMethods(
    private val motionType: Class<*>,
    private val keyType: Class<*>,
    private val baseType: Class<*>,
    private val lookup: (Class<*>, String, Array<Class<*>>) -> Method = { type, name, parameters ->
        type.getDeclaredMethod(name, *parameters)
    },
) {
    private data class Accessors(
        val type: Class<*>,
        val frameworkName: String,
        val setter: Method,
        val getter: Method?,
    )

    private val accessors by lazy {
        /**
         * Each name is the prefix the text parser expects. Order matters, because forEvent picks
         * the first type that matches.
         */
        listOf(motionType to "MotionEvent", keyType to "KeyEvent").map { (type, name) ->
            require(type != baseType && baseType.isAssignableFrom(type)) {
                "Expected a concrete input event type"
            }
            // The setter is required. If it fails to resolve, the exception leaves the lazy block,
            // and resolution runs again on the next access.
            Accessors(
                type,
                name,
                resolve(type, "setDisplayId", arrayOf(Int::class.javaPrimitiveType!!), Void.TYPE),
                try {
                    resolve(type, "getDisplayId", emptyArray(), Int::class.javaPrimitiveType!!)
                } catch (error: NoSuchMethodException) {
                    null
                } catch (error: SecurityException) {
                    null
                },
            )
        }
    }

    // Reading the lazy property runs resolution now, so its require and check failures happen
    // here.
    fun preflight() { accessors }

    fun setDisplayId(event: Any, displayId: Int) {
        // Only ids of 1 and up are accepted, so display 0 (the default display) can never be the
        // target.
        require(displayId > 0) { "Ввод на основной или недействительный экран запрещён" }
        val methods = forEvent(event)
        invoke(methods.setter, event, displayId)
        // For example, setDisplayId(event, 2) succeeds only if the readback returns exactly 2.
        check(read(methods, event) == displayId) { "Android изменил целевой экран события ввода" }
    }

    fun getDisplayId(event: Any): Int = read(forEvent(event), event)

    private fun forEvent(event: Any) = accessors.firstOrNull { it.type.isInstance(event) }
        ?: throw IllegalArgumentException("Неподдерживаемый тип события ввода: ${event.javaClass.name}")

    private fun read(methods: Accessors, event: Any): Int {
        // Without a getter, the display id is parsed from the framework's toString() output
        val getter = methods.getter ?: run {
            // The text fallback accepts only the exact class, because a subclass could format
            // toString differently.
            check(event.javaClass == methods.type) {
                "Readback requires an exact framework input event"
            }
            return DisplayEventText.readDisplayId(event.toString(), methods.frameworkName)
        }
        // A result that is not an Int, or is zero or less, is rejected.
        val value = invoke(getter, event) as? Int
            ?: throw IllegalStateException("Android вернул некорректный ID экрана события ввода")
        check(value > 0) { "Android не назначил событию отдельный экран" }
        return value
    }

    private fun resolve(
        type: Class<*>,
        name: String,
        parameters: Array<Class<*>>,
        result: Class<*>,
    ): Method {
        val method = try {
            lookup(type, name, parameters)
        } catch (concrete: NoSuchMethodException) {
            try {
                lookup(baseType, name, parameters)
            } catch (base: NoSuchMethodException) {
                throw NoSuchMethodException("${type.name}.$name: concrete and base declarations unavailable")
                    .apply {
                        initCause(base)
                        addSuppressed(concrete)
                    }
            }
        }
        // Accepts only a public instance method with the exact return and parameter types,
        // declared on a supertype of type. A custom lookup is held to the same rule.
        check(
            Modifier.isPublic(method.modifiers) && !Modifier.isStatic(method.modifiers) &&
                method.returnType == result &&
                method.parameterTypes.contentEquals(parameters) &&
                method.declaringClass.isAssignableFrom(type),
        ) { "Unexpected input display method: $method" }
        return method
    }

    // Unwraps InvocationTargetException so callers see the exception the framework threw.
    private fun invoke(method: Method, event: Any, vararg arguments: Any?): Any? = try {
        method.invoke(event, *arguments)
    } catch (error: InvocationTargetException) {
        throw error.targetException
    }
}
