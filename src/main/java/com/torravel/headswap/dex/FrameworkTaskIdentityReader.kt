/*
 * Reads a RunningTaskInfo's display and user ids through reflection handles that are looked up
 * once, when the object is initialised. Getter methods are tried before public fields. If either
 * id stays unresolved, the reader falls back to parsing toString() with
 * FrameworkTaskIdentityPolicy. requestedVisibleTypes follows the same order, field first and then
 * text. diagnose reports which handles exist and what they return.
 */
package com.torravel.headswap.dex

import android.app.ActivityManager
import android.app.TaskInfo
import java.lang.reflect.Field
import java.lang.reflect.Method

object FrameworkTaskIdentityReader
{
    private val taskClass = ActivityManager.RunningTaskInfo::class.java
    // Each lookup yields null when the member is absent on the running platform, so every handle
    // below is nullable.
    private val displayMethod = runCatching {
        ActivityManager.RunningTaskInfo::class.java.getMethod("getDisplayId")
    }.getOrNull()
    private val displayField = runCatching { taskClass.getField("displayId") }.getOrNull()
    private val userMethod = runCatching { taskClass.getMethod("getUserId") }.getOrNull()
    private val userField = runCatching { taskClass.getField("userId") }.getOrNull()
    private val visibleTypesField = runCatching {
        TaskInfo::class.java.getField("requestedVisibleTypes")
    }.getOrNull()

    fun read(task: ActivityManager.RunningTaskInfo): FrameworkTaskIdentityPolicy.Identity?
    {
        // Only the exact class is accepted; a subclass instance returns null.
        if (task.javaClass != taskClass) return null
        // A getter result that is not an Int falls through to the field. Any reflective exception
        // makes the whole value null.
        val displayId = runCatching { displayMethod?.invoke(task) as? Int
            ?: displayField?.getInt(task) }.getOrNull()
        val userId = runCatching { userMethod?.invoke(task) as? Int
            ?: userField?.getInt(task) }.getOrNull()
        // Both ids are required. For example, a resolved displayId with a null userId still goes
        // to the text parse, which also insists the parsed task id equals task.taskId.
        return if (displayId != null && userId != null)
            FrameworkTaskIdentityPolicy.fromFields(displayId, userId, task.taskId)
        else runCatching {
            FrameworkTaskIdentityPolicy.fromFrameworkPrefix(task.toString(), task.taskId)
        }.getOrNull()
    }

    fun requestedVisibleTypes(task: ActivityManager.RunningTaskInfo): Int?
    {
        if (task.javaClass != taskClass) return null
        // A missing field or a failed read falls back to scanning the task's text form.
        return runCatching { visibleTypesField?.getInt(task) }.getOrNull()
            ?: runCatching {
                FrameworkTaskIdentityPolicy.requestedVisibleTypes(task.toString())
            }.getOrNull()
    }

    // Number of leading toString() characters included in the diagnostic string.
    private const val PREFIX_SAMPLE = 90

    // Describes which reflective paths to the task's display and user are
    // available and what each of them yields, plus the start of toString().
    fun diagnose(task: ActivityManager.RunningTaskInfo): String
    {
        if (task.javaClass != taskClass) return "класс ${task.javaClass.name}"
        val text = runCatching { task.toString().take(PREFIX_SAMPLE) }
            .getOrDefault("?")

        // Formats label=value, or label!ExceptionName on failure, so one failing probe does not
        // stop the others.
        fun probe(
                label: String,
                block: () -> Any?
                 ) =
            runCatching { "$label=${block()}" }
                    .getOrElse { "$label!${it.javaClass.simpleName}" }
        return listOf(
                "getDisplayId="
                        + if (displayMethod == null) "нет метода" else
                    probe("вызов") { displayMethod.invoke(task) },
                "поле displayId="
                        + if (displayField == null) "нет поля" else
                    probe("чтение") { displayField.getInt(task) },
                "getUserId="
                        + if (userMethod == null) "нет метода" else
                    probe("вызов") { userMethod.invoke(task) },
                "поле userId="
                        + if (userField == null) "нет поля" else
                    probe("чтение") { userField.getInt(task) },
                "toString='$text'"
                     ).joinToString(", ")
    }
}
