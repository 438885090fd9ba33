package com.torravel.headswap.stubs

import com.torravel.headswap.PbWriter
import com.torravel.headswap.link.box.BoxHandshake
import java.io.Closeable
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket

/**
 * Stand-in for a wireless CarLife box (a device) in the car's USB port. Over Bluetooth it answers the phone's handshake
 * ([BoxHandshake]: the start request with its Wi-Fi address and port, the info request with its network's name and
 * password, then the phone's two statuses); on that address it takes the phone's TCP connection and carries the car's
 * CarLife over it (the [HeadUnitStandIn] on that stream, framed as on USB). Its address is [host], a setting: this
 * machine's loopback by default. The host hands it the streams of the phone's RFCOMM socket ([bluetooth]).
 */
class BoxStandIn(private val host: String = "127.0.0.1") : Closeable {
    private val wifi = ServerSocket(0, 1, InetAddress.getByName(host))
    /** The car behind the box, once the phone connected over Wi-Fi. */
    @Volatile var hu: HeadUnitStandIn? = null

    init {
        Thread({ runCatching { hu = HeadUnitStandIn(usb = wifi.accept()).start() } }, "box-wifi").apply { isDaemon = true }.start()
    }

    /** The phone's RFCOMM connection: [input] what the phone sends, [output] what it reads. */
    fun bluetooth(input: InputStream, output: OutputStream) = Thread({
        val din = DataInputStream(input)
        while (true) {
            val (type, _) = runCatching { BoxHandshake.readFrame(din) }.getOrNull() ?: break
            println("BOX <- $type")
            when (type) {
                BoxHandshake.T_START_REQUEST -> output.write(BoxHandshake.frame(BoxHandshake.T_START_RESPONSE,
                    PbWriter().string(1, host).int32(2, wifi.localPort).toByteArray()))
                BoxHandshake.T_INFO_REQUEST -> output.write(BoxHandshake.frame(BoxHandshake.T_INFO_RESPONSE,
                    PbWriter().string(1, SSID).string(2, PASS).int32(4, 3).toByteArray()))
                BoxHandshake.T_STATUS6 -> break
            }
            output.flush()
        }
    }, "box-bt").apply { isDaemon = true }.start()

    override fun close() { hu?.close(); wifi.close() }

    companion object {
        const val SSID = "CarLifeBox"
        const val PASS = "box12345"
    }
}
