@file:JvmName("ScreenKt")

package com.torravel.headswap.ui

import android.content.Context
import android.content.res.Configuration

/** Включён ли ночной режим системы. */
val Context.isNight: Boolean
    get() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
        Configuration.UI_MODE_NIGHT_YES
