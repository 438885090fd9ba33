/*
 * Stub in which every method returns no port, false for both flags, the loopback address, or no
 * connection.
 */
package com.torravel.headswap

import android.content.Intent
import android.os.ParcelFileDescriptor

/**
 * Заглушка отладочного транспорта: в этой сборке его нет.
 */
object DebugTransport {

    fun port(intent: Intent): Int? = null

    fun tcp6(intent: Intent): Boolean = false

    fun wifiB(intent: Intent): Boolean = false

    fun tcp6Bind(intent: Intent): String = "127.0.0.1"

    fun connect(port: Int): ParcelFileDescriptor? = null
}
