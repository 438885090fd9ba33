package com.torravel.headswap.launcher

import android.content.Context
import com.torravel.headswap.carapp.CarAppLocation

/** Whether [pkg] holds background location access. */
internal fun hasBackgroundLocation(ctx: Context, pkg: String): Boolean =
    CarAppLocation.of(ctx, pkg).background
