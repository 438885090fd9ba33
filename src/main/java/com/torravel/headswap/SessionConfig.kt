package com.torravel.headswap

import com.torravel.headswap.aa.DesktopVideoSelection
import com.torravel.headswap.aa.FpsSetting
import com.torravel.headswap.aa.NaviField6

/**
 * Per-session options chosen before connecting (a config, not state).
 *
 * [desktopVideo] is `null` unless a desktop video was selected.
 */
class SessionConfig(
    val screenOn: Boolean = true,
    val micVrStatus: Boolean = true,
    val fpsSetting: FpsSetting = FpsSetting.DEFAULT,
    val metaMusic: Boolean = true,
    val metaArt16k: Boolean = false,
    val metaNavi: Boolean = true,
    val naviField6: NaviField6 = NaviField6.BOTH,
    val desktopVideo: DesktopVideoSelection? = null,
)
