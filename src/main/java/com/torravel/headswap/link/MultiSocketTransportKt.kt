@file:JvmName("MultiSocketTransportKt")

package com.torravel.headswap.link

import java.io.DataInputStream
import java.io.InputStream

/** Синхронное чтение всех inner-сообщений из потока канала до EOF. */
fun readInners(chan: Int, input: InputStream): List<ByteArray> {
    val din = DataInputStream(input)
    val out = ArrayList<ByteArray>()
    // Stops at clean EOF; a bad header or truncated message throws instead.
    while (true) out.add(InnerCodec.read(chan, din) ?: break)
    return out
}
