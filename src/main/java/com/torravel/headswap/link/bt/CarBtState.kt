package com.torravel.headswap.link.bt

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.torravel.headswap.link.car.CarMac

/**
 * Подключён ли к телефону целевой байк. Источник — BT-профили телефона (BluetoothProfile-прокси).
 *
 * Профили: A2DP и HEADSET. Сравнение по адресу среди `connectedDevices` — [CarMac.same].
 * Нужен BLUETOOTH_CONNECT (runtime, API 31+) — без него честный «не подключён».
 */
object CarBtState {
    private val PROFILES = intArrayOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)

    // Потолок на весь опрос: если прокси какого-то профиля не ответил, [check] всё равно отвечает
    // с тем, что успели собрать.
    private const val PROXY_TIMEOUT_MS = 2000L

    /**
     * Состояние из BT-профилей. Async: [done] с bool «подключён ли байк».
     * - [mac] == null: есть ли у телефона хоть одно подключение по [PROFILES].
     * - [mac] задан: устройство с [mac] среди подключённых ⇒ true.
     * BT выключен / нет BLUETOOTH_CONNECT / SecurityException ⇒ false; по [PROXY_TIMEOUT_MS] — накопленный результат.
     */
    fun check(ctx: Context, mac: String?, done: (Boolean) -> Unit) {
        // Proxy results and the timeout both update the shared state through this main-thread
        // handler.
        val main = Handler(Looper.getMainLooper())
        val bt = ctx.getSystemService(BluetoothManager::class.java)
        val adapter = bt?.adapter
        // API<31: разрешения BLUETOOTH_CONNECT нет — пускаем.
        val perm = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
        // With no adapter, no permission or BT off, done is called synchronously with false.
        if (adapter == null || !perm || !adapter.isEnabled) { done(false); return }

        if (mac == null) {
            // Без адреса: достаточно любого подключения по одному из профилей.
            try { done(PROFILES.any { adapter.getProfileConnectionState(it) == BluetoothProfile.STATE_CONNECTED }) }
            catch (e: SecurityException) { done(false) }
            return
        }

        // С адресом: опрашиваем прокси каждого профиля и ищем среди подключённых устройство с [mac].
        // Ответ — когда отчитались все [PROFILES] (или по таймауту).
        var remaining = PROFILES.size
        var bike = false
        // settled makes done fire exactly once, whichever comes first: the last profile report or
        // the timeout.
        var settled = false

        fun finish() { if (!settled) { settled = true; done(bike) } }
        fun oneDone(hit: Boolean) {
            // A hit on any single profile makes the result true.
            if (hit) bike = true
            if (--remaining == 0) finish()
        }
        // Гарантированный ответ, даже если onServiceConnected не придёт.
        main.postDelayed({ finish() }, PROXY_TIMEOUT_MS)

        for (profile in PROFILES) {
            val listener = object : BluetoothProfile.ServiceListener {
                override fun onServiceConnected(p: Int, proxy: BluetoothProfile) {
                    // есть ли среди живых подключений байк (адрес = [mac]).
                    // SecurityException трактуем как false.
                    val hit = try { proxy.connectedDevices.any { CarMac.same(it.address, mac) } } catch (e: SecurityException) { false }
                    // The proxy is closed right after reading, and close errors are ignored so the
                    // result still gets reported.
                    try { adapter.closeProfileProxy(p, proxy) } catch (e: Exception) {}
                    main.post { oneDone(hit) }
                }
                // Nothing to do here: the proxy was already closed after the single read.
                override fun onServiceDisconnected(p: Int) {}
            }
            // The application context is used so the proxy binding does not hold the caller's
            // context.
            val ok = try { adapter.getProfileProxy(ctx.applicationContext, listener, profile) }
                     catch (e: SecurityException) { false }
            // Without this count, remaining would never reach zero and only the timeout would
            // answer.
            if (!ok) oneDone(false)     // прокси не получить — этот профиль считаем false
        }
    }
}
