package com.torravel.headswap.update

/**
 * Pure, Android-free self-update logic: version ordering, picking the update asset out of
 * a release's asset list, reading the release tag out of a `releases/latest` redirect's `Location`,
 * building asset/tag URLs, and the check-interval math.
 */
object UpdateLogic {
    const val REPO = "example-dev/headswap"
    const val API_LATEST = "https://api.github.com/repos/$REPO/releases/latest"
    const val PAGE_LATEST = "https://github.com/$REPO/releases/latest"

    /** One downloadable release asset. [digest] is a `"sha256:<hex>"` string (null if absent). */
    data class Asset(val name: String, val url: String, val size: Long, val digest: String?)

    /** One published release. [apkUrl] is the update asset's download URL;
     *  [sha256] is a bare 64-hex digest, or null when the asset carried none. */
    data class Release(
        val version: String,
        val tag: String,
        val apkUrl: String,
        val size: Long,
        val sha256: String?,
        val notes: String,
        val page: String,
    )

    // Numeric runs split on '.'; leading "v"/"V" tolerated. Anything after the numeric run
    // (pre-release/build suffixes) is ignored.
    private val versionRe = Regex("""^[vV]?(\d+(?:\.\d+)*)""")

    /** Parses "4.0.3" / "v4.0.3-rc1" into numeric components, or null if there's no leading version to read. */
    fun parseVersion(s: String): List<Int>? {
        /**
         * The match is anchored at the start of the trimmed string, so "release 4.0" yields null
         * rather than [4, 0].
         */
        val m = versionRe.find(s.trim()) ?: return null
        /**
         * The `return null` inside map returns from parseVersion itself, so one component that
         * overflows Int (e.g. "99999999999") makes the whole version null.
         */
        return m.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
    }

    /** True iff [remote] is a strictly newer version than [local]. Compares component-wise, missing
     *  components count as 0; if either side is unparseable the answer is false.
     *  "4.2.0" vs "4.2.0-rc1" compare equal, since both parse to [4,2,0]. */
    fun isNewer(remote: String, local: String): Boolean {
        val r = parseVersion(remote) ?: return false
        val l = parseVersion(local) ?: return false
        // Missing components count as 0, so "4.2" vs "4.2.0" is equal and gives false.
        for (i in 0 until maxOf(r.size, l.size)) {
            val rc = r.getOrElse(i) { 0 }
            val lc = l.getOrElse(i) { 0 }
            // The first differing component decides, compared as numbers: "4.10" is newer than
            // "4.9" because 10 > 9.
            if (rc != lc) return rc > lc
        }
        return false
    }

    /** "v0.9.6" (or "V0.9.6") -> "0.9.6". */
    fun versionFromTag(tag: String): String = tag.trim().removePrefix("v").removePrefix("V")

    /**
     * Picks the single installable APK for [version]. Prefer the exact name
     * `headswap-<version>.apk`; otherwise fall back to the only `.apk`. Null = nothing to install.
     */
    fun pickApk(assets: List<Asset>, version: String): Asset? =
        assets.firstOrNull { it.name.equals("headswap-$version.apk", ignoreCase = true) }
            ?: assets.filter { it.name.endsWith(".apk", ignoreCase = true) }.singleOrNull()

    /** Extracts a 64-hex sha256 from a `"sha256:<hex>"` digest, or null if absent/invalid. */
    fun sha256(digest: String?): String? {
        val t = digest?.trim() ?: return null
        if (!t.startsWith("sha256:", ignoreCase = true)) return null
        // 7 is the length of "sha256:". Uppercase hex is accepted and returned lowercased.
        val h = t.substring(7).lowercase()
        return h.takeIf { it.length == 64 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }
    }

    /**
     * The release tag out of a `Location: .../releases/tag/<TAG>` header. Null when there's no
     * `/releases/tag/` segment or the tag is blank. Any trailing `?query`/`#fragment` is stripped
     * so only the bare tag is kept.
     */
    fun tagFromLocation(location: String?): String? {
        val loc = location ?: return null
        // The "" default makes a Location without the segment end up blank and so null;
        // ".../releases/tag/v1.2?x=1#a" gives "v1.2".
        val tag = loc.substringAfter("/releases/tag/", "")
            .substringBefore('?')
            .substringBefore('#')
        return tag.ifBlank { null }
    }

    /** The asset download URL for [version] on [tag]. */
    fun assetUrl(tag: String, version: String): String =
        "https://github.com/$REPO/releases/download/$tag/headswap-$version.apk"

    /** The tag page for [tag]. */
    fun tagPage(tag: String): String = "https://github.com/$REPO/releases/tag/$tag"

    // Release bodies can be long; cap displayed notes.
    private const val MAX_NOTES = 1500

    /** Normalizes/caps release-note text for display (drop CRs, collapse blank runs, trim, bounded length). Not full markdown. */
    fun notes(body: String?): String {
        // CRs go first so CRLF blank runs also collapse; e.g. five newlines become two.
        val clean = (body ?: "").replace("\r", "").replace(Regex("\n{3,}"), "\n\n").trim()
        // The ellipsis is appended after trimming, so output can be MAX_NOTES + 1 characters.
        return if (clean.length <= MAX_NOTES) clean else clean.take(MAX_NOTES).trimEnd() + "…"
    }

    /** 6h between regular checks; a shorter 1h retry interval. */
    const val CHECK_INTERVAL_MS = 6L * 60 * 60 * 1000
    const val RETRY_MS = 60L * 60 * 1000

    /**
     * Whether a background check should run now: enabled, and at least [CHECK_INTERVAL_MS] since
     * [lastCheckMs], or the clock went backwards.
     */
    fun shouldCheck(enabled: Boolean, lastCheckMs: Long, nowMs: Long): Boolean =
        enabled && (nowMs - lastCheckMs >= CHECK_INTERVAL_MS || nowMs < lastCheckMs)
}
