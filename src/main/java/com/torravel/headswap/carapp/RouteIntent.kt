package com.torravel.headswap.carapp

import java.net.URLDecoder

// Translates route intents (yandexnavi://, geo:, google.navigation:, yandexmaps://, Google Maps web
// links) into a geo: URI.
object RouteIntent {
    // Intent action for car app navigation requests.
    const val ACTION_NAVIGATE = "androidx.car.app.action.NAVIGATE"
    /**
     * Group 1 follows !1d and group 2 follows !2d; only digits, dots and a leading minus match, so
     * exponent forms are skipped.
     */
    private val DIR_POINT = Regex("""!1d(-?[0-9.]+)!2d(-?[0-9.]+)""")

    // Returns a geo: URI for the navigator to route to, or null if the link carries no usable point.
    fun geoFor(uri: String?): String? {
        if (uri == null || uri.isBlank()) return null
        val scheme = uri.substringBefore(':').lowercase()
        val q = query(uri)
        val p = when (scheme) {
            "yandexnavi" -> pair(q["lat_to"], q["lon_to"])
            "geo" -> latLon(uri.substringAfter(':').substringBefore('?')).let { pt ->
                if (pt == null || (pt.first == 0.0 && pt.second == 0.0)) q["q"]?.let { latLon(it) } ?: pt else pt
            }
            "google.navigation" -> latLon(q["q"] ?: uri.substringAfter(':').removePrefix("q=").substringBefore('&'))
            "yandexmaps", "http", "https" -> when {
                // A route link carries its destination as the last point of rtext; fall back to a Google Maps
                // /dir/ link's last !1d<lng>!2d<lat> pair, and otherwise decline rather than guess a place.
                q["rtext"] != null -> latLon(q["rtext"]!!.substringAfterLast('~')) ?: googleMapsDir(uri)
                else -> googleMapsDir(uri)
            }
            else -> null
        }
        return p?.let { "geo:${it.first},${it.second}" }
    }

    // From a Google Maps web link like https://www.google.com/maps/dir/Here/<lat>,<lng>/@<lat>,<lng>,16z, take
    // the destination as the LAST !1d<lng>!2d<lat> in the data section (a multi-stop route lists stops in order,
    // so the final pair is where you end). Returns (lat, lng) or null; doesn't parse a bare destination link.
    private fun googleMapsDir(uri: String): Pair<Double, Double>? {
        var noQuery = uri.substringAfter("://").substringBefore('?')
        val host = noQuery.substringBefore('/').lowercase()
        if (!host.endsWith("google.com") && !host.startsWith("maps.google.")) return null
        if (!noQuery.contains("/maps/dir/")) return null
        val m = DIR_POINT.findAll(noQuery).lastOrNull() ?: return null
        return pair(m.groupValues[2], m.groupValues[1])   // groups: (lng, lat) to (lat, lng)
    }

    private fun pair(la: String?, lo: String?): Pair<Double, Double>? {
        val a = la?.toDoubleOrNull() ?: return null
        val b = lo?.toDoubleOrNull() ?: return null
        // A NaN or out-of-range coordinate fails the range check and yields null.
        return if (a in -90.0..90.0 && b in -180.0..180.0) a to b else null
    }

    private fun latLon(s: String): Pair<Double, Double>? {
        // Decoding first lets an encoded comma split; parts past the second are ignored, so
        // "55.7,37.6,120" gives (55.7, 37.6).
        val parts = decode(s).split(',')
        if (parts.size < 2) return null
        return pair(parts[0].trim(), parts[1].trim())
    }

    private fun query(uri: String): Map<String, String> {
        val qi = uri.substringAfter('?', "").substringBefore('#')
        if (qi.isEmpty()) return emptyMap()
        // Keys are not decoded; a repeated key keeps its last value, and a pair without '=' maps
        // to an empty value.
        return qi.split('&').mapNotNull {
            val k = it.substringBefore('='); if (k.isEmpty()) null else k to decode(it.substringAfter('=', ""))
        }.toMap()
    }

    /**
     * A malformed escape leaves the text as is instead of throwing; '+' decodes to a space.
     */
    private fun decode(s: String): String = runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)
}
