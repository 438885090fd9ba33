package com.torravel.headswap.ui

import android.content.Context
import com.torravel.headswap.R
import com.torravel.headswap.aa.CarSettings

/** Display values of a car's settings, one per [CarChooser] preview row. */
fun Context.settingNames(s: CarSettings): List<String> = listOf(
    getString(if (s.transcode) R.string.set_transcode_title else R.string.set_direct_title),
    getString(s.videoMode.effective(s.transcode).titleRes),
    if (s.aaDensity == 0) getString(R.string.car_auto) else getString(R.string.set_sum_density, s.aaDensity),
    getString(s.fps.titleRes),
    getString(s.musicRate.titleRes),
)
