/*
 * Frame-rate and bitrate limits for the desktop stream, with bitrate capped at 8,000,000 bps and
 * requested fps at 60.
 */
package com.torravel.headswap.aa

import kotlin.ranges.coerceIn

object DesktopVideoQuality {
    const val DEFAULT_BITRATE_BPS = 6_000_000

    const val MAX_FPS = 60

    const val BITRATE_CEILING_BPS = 8_000_000

    // Фиксированный fps из настройки, иначе запрошенный (если в допустимых пределах), иначе 30;
    // затем ограничение максимумом магнитолы.
    fun chooseFps(setting: FpsSetting, requested: Int, huMaxFps: Int? = null, cap30: Boolean = false): Int {
        val ceiling = if (cap30) 30 else MAX_FPS
        // A fixed setting is used as is, even above the ceiling; e.g. requested 45 with cap30
        // falls outside 1..30 and becomes 30, then huMaxFps 25 lowers it to 25.
        val chosen = (setting.fixed ?: requested.takeIf { it in 1..ceiling } ?: 30)
        return huMaxFps?.let { minOf(chosen, it) } ?: chosen
    }

    fun bitratePolicy(
        profile: BitrateProfile,
        ceilingBps: Int = DEFAULT_BITRATE_BPS,
        crv: Boolean = false,
    ): BitratePolicy {
        // Without crv the caller's ceilingBps is ignored and the profile passes through unchanged.
        if (!crv) return BitratePolicy(ceilingBps = BITRATE_CEILING_BPS, profile = profile)
        val bps = ceilingBps.coerceIn(1, BITRATE_CEILING_BPS)
        // Для Wi-Fi берётся копия профиля с подменёнными коэффициентами и интервалами.
        val effectiveProfile = if (profile == BitrateProfile.WIFI) {
            // copy is positional here, so reordering BitrateProfile's constructor fields changes
            // which values are overridden.
            profile.copy(
                profile.component1(),
                1.0,
                0.85,
                profile.component4(),
                profile.component5(),
                30_000L,
                profile.component7(),
                Long.MAX_VALUE,
            )
        } else {
            profile
        }
        return BitratePolicy(ceilingBps = bps, profile = effectiveProfile)
    }

    fun frameRateChangeAllowed(fps: Int): Boolean = fps in 3..60
}
