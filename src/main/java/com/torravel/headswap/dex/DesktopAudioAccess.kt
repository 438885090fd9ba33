/*
 * Reports whether the given context currently holds the CAPTURE_AUDIO_OUTPUT permission, checked
 * at each call.
 */
package com.torravel.headswap.dex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object DesktopAudioAccess {
    fun hasPermission(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT) == PackageManager.PERMISSION_GRANTED
}
