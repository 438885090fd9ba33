package com.torravel.headswap.aa

import android.content.Context
import android.hardware.usb.UsbManager
import com.torravel.headswap.AppLog
import com.torravel.headswap.CarLifeState
import java.io.DataInputStream
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Проверка сервера ГУ Android Auto: ручная ([start]) и одна автоматическая на показ главного
 * экрана ([wantAuto] + [autoTick]); обе идут через один [ManualServerCheck].
 */
object AaServerCheck {
    @Volatile private var appCtx: Context? = null

    private val check = ManualServerCheck(AapServerProbe(), ::busy) { AppLog.i(it) }

    /** Итог автопроверки: true — сервер отвечает, false — нет, null — не проверяли. */
    @Volatile var autoServerRunning: Boolean? = null
        private set

    /** Автопроверка идёт. */
    @Volatile var autoBusy = false
        private set

    @Volatile private var autoWanted = false

    private fun busy(): ManualServerCheck.Refusal? {
        val ctx = appCtx
        return when {
            CarLifeState.running || AaState.running -> ManualServerCheck.Refusal.BRIDGE
            ctx != null && !ctx.getSystemService(UsbManager::class.java)?.accessoryList.isNullOrEmpty() ->
                ManualServerCheck.Refusal.USB
            else -> null
        }
    }

    /** Один прогон пробы; null — запущен, иначе причина отказа. */
    fun start(ctx: Context, onDone: (ProbeResult, String?) -> Unit): ManualServerCheck.Refusal? {
        appCtx = ctx.applicationContext
        return check.start(onDone)
    }

    /** Запросить автопроверку; она пойдёт на ближайшем [autoTick]. */
    fun wantAuto() {
        autoWanted = true
    }

    /** Забыть итог автопроверки (сервер запросили заново или мост стартовал). */
    fun forgetAuto() {
        autoServerRunning = null
    }

    fun autoTick(ctx: Context) {
        if (!autoWanted || autoBusy) return
        autoWanted = false
        autoBusy = true
        val refusal = start(ctx) { r, _ ->
            autoServerRunning = when (r) {
                ProbeResult.ALIVE -> true
                ProbeResult.REFUSED, ProbeResult.HUNG -> false
                ProbeResult.ERROR -> null
            }
            autoBusy = false
        }
        if (refusal != null) autoBusy = false
    }
}

/**
 * [ServerProbe] к серверу ГУ: TCP-подключение и VERSION_REQUEST. Ответ — ALIVE, отказ в
 * соединении — REFUSED, молчание после подключения — HUNG; итог идёт и в [AaState.serverFailures].
 */
class AapServerProbe(
    private val opts: AapOptions = AapOptions(),
    private val timeoutMs: Int = 3_000,
) : ServerProbe {
    override fun probeOnce(): ProbeResult = Socket().use { s ->
        try {
            s.connect(InetSocketAddress(opts.host, opts.port), timeoutMs)
        } catch (e: ConnectException) {
            AaState.serverFailures.onRefused()
            return ProbeResult.REFUSED
        }
        AaState.serverFailures.onTcpAccepted()
        s.soTimeout = timeoutMs
        val body = byteArrayOf(0, AapMessages.VERSION_REQUEST.toByte()) + AapMessages.versionRequestBody()
        s.getOutputStream().write(byteArrayOf(AapMessages.CH_CONTROL.toByte(), 3, 0, body.size.toByte()) + body)
        try {
            val input = DataInputStream(s.getInputStream())
            input.readInt()
            if (input.readUnsignedShort() == AapMessages.VERSION_RESPONSE) ProbeResult.ALIVE else ProbeResult.ERROR
        } catch (e: SocketTimeoutException) {
            AaState.serverFailures.onNoVersionResponse()
            ProbeResult.HUNG
        }
    }
}
