/*
 * Reads the gearhead package's own string resources for the start and stop network-server menu
 * items and the overflow-menu description, then passes them to AutoServerText.setAaLabels. The
 * three lists are always passed in start, stop, more order. If the package's Resources cannot be
 * opened, empty lists are passed instead.
 */
package com.torravel.headswap.autosrv

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources

/** Локализованные подписи кнопок сетевого сервера AA из ресурсов пакета gearhead. */
object AaLabels {

    private const val GEARHEAD = "com.google.android.projection.gearhead"

    private val START = listOf("menu_action_developer_head_unit_network_server")
    private val STOP = listOf("menu_action_developer_head_unit_network_server_stop")
    /**
     * Both overflow keys are tried, and every one that resolves is kept, so this list can hold
     * zero, one or two labels.
     */
    private val MORE = listOf(
        "abc_action_menu_overflow_description",
        "mtrl_action_menu_overflow_description",
    )

    fun load(ctx: Context) {
        val res = try {
            ctx.packageManager.getResourcesForApplication(GEARHEAD)
        } catch (e: PackageManager.NameNotFoundException) {
            AutoServer.log("подписи AA: пакет не виден (${e.javaClass.simpleName}), " +
                "только встроенные списки")
            // Empty lists are still passed, so setAaLabels is called on every path through load.
            AutoServerText.setAaLabels(emptyList(), emptyList(), emptyList())
            return
        } catch (e: Exception) {
            AutoServer.log("подписи AA: ресурсы не открылись (${e.javaClass.simpleName}: " +
                "${e.message}), только встроенные списки")
            AutoServerText.setAaLabels(emptyList(), emptyList(), emptyList())
            return
        }
        val start = selectStrings(res, START)
        val stop = selectStrings(res, STOP)
        val more = selectStrings(res, MORE)
        AutoServerText.setAaLabels(start, stop, more)
        AutoServer.log("подписи AA (${res.configuration.locales.toLanguageTags()}): " +
            "запустить=$start остановить=$stop ещё=$more")
    }

    private fun selectStrings(res: Resources, keys: List<String>): List<String> =
        keys.mapNotNull { k ->
            try {
                // getIdentifier returns 0 for an unknown name. That key, a blank string or a
                // thrown lookup becomes null and is dropped, so the result can be shorter than
                // keys.
                res.getIdentifier(k, "string", GEARHEAD)
                    .takeIf { it != 0 }
                    ?.let { res.getString(it) }
                    ?.takeIf { it.isNotBlank() }
            } catch (e: Exception) { null }
        }
}
