// The program's start: Robolectric hosts the app's activities and services, this class plays the rest of Android and
// the user. It asserts nothing. Run it with README's command; -Dlaunch, -Dstandins and -Dsteps say what to do.
package com.torravel.headswap.start

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torravel.headswap.AppLog
import com.torravel.headswap.BridgeService
import com.torravel.headswap.MainActivity
import com.torravel.headswap.stubs.AaServerStandIn
import com.torravel.headswap.stubs.HeadUnitStandIn
import com.torravel.headswap.update.UpdatePrefs
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import standin.update.UpdateServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    private lateinit var ctl: ActivityController<out Activity>
    private var hu: HeadUnitStandIn? = null
    private val out = File("target/start").apply { deleteRecursively(); mkdirs() }
    private var shot = 0
    private var lastLog: String? = null

    @Test fun start() {
        UpdatePrefs(app).server = "http://127.0.0.1:1" // only loopback: the update stand-in, when asked for, replaces it
        val standins = System.getProperty("standins").orEmpty().split(',').filter { it.isNotBlank() }
        standins.forEach(::standIn)
        val launch = System.getProperty("launch") ?: "main"
        val intent = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        when {
            launch == "usb" -> {
                val acc = UsbAccessory("Baidu", "CarLife", "head unit", "1.0", "", "1")
                shadowOf(app.getSystemService(UsbManager::class.java)).apply { setAttachedUsbAccessory(acc); grantPermission(acc) }
                intent.setAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, acc)
            }
            launch.startsWith("cmd:") -> extras(intent, launch.removePrefix("cmd:"))
        }
        ctl = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        after("launch")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }.forEach { step ->
            val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "tap" -> tap(arg)
                "back" -> @Suppress("DEPRECATION") ctl.get().onBackPressed()
                "wait" -> waitMs(arg.toLong())
                "cmd" -> ctl.newIntent(extras(Intent(app, ctl.get().javaClass), arg))
                "hu" -> arg.split(' ').map { it.toInt() }.let { if (it.size == 1) hu!!.key(it[0]) else hu!!.tap(it[0], it[1]) }
                else -> println("START unknown step '$step'")
            }
            after(step)
        }
        hu?.close()
    }

    /** `name,key=value,...` as the command extra and its arguments (numbers go as Int). */
    private fun extras(i: Intent, spec: String): Intent {
        val p = spec.split(',')
        i.putExtra(MainActivity.EXTRA_CMD, p[0])
        p.drop(1).map { it.split('=', limit = 2) }.forEach { (k, v) -> v.toIntOrNull()?.let { i.putExtra(k, it) } ?: i.putExtra(k, v) }
        return i
    }

    private fun standIn(name: String) {
        when (name) {
            "aa" -> { AaServerStandIn(); BridgeService.aaCredentials = { AaServerStandIn.selfSigned("CN=head unit") } }
            "update" -> {
                val apk = File(out, "headswap-9.9.apk").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
                UpdatePrefs(app).server = UpdateServer("9.9", apk, "Stand-in release").start().url
            }
            "hu" -> Thread {
                // The head unit connects once the bridge listens on its Wi-Fi ports.
                while (hu == null) { hu = runCatching { HeadUnitStandIn().start() }.getOrNull(); Thread.sleep(200) }
            }.apply { isDaemon = true }.start()
            else -> println("START unknown stand-in '$name'")
        }
        println("START stand-in $name")
    }

    /** The host's part: started services are created and started, the main looper runs, threads get time. */
    private fun pump(ms: Long = 300) {
        val main = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + ms
        do {
            main.idle()
            while (true) {
                val i = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST") val cls = Class.forName(i.component!!.className) as Class<out Service>
                val running = services[cls]
                if (running != null) running.withIntent(i).startCommand(0, 1)
                else services[cls] = Robolectric.buildService(cls, i).create().startCommand(0, 1)
                println("START service ${cls.simpleName} ${i.action ?: ""}")
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    private fun waitMs(ms: Long) {
        var left = ms
        while (left > 0) { val d = minOf(left, 100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(d)); pump(20); left -= d }
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(): List<Pair<String, View>> = views(ctl.get().window.decorView).filter { it.isShown }.mapNotNull { v ->
        ((v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() } ?: v.contentDescription?.toString())?.let { it to v }
    }

    private fun tap(text: String) {
        val t = texts()
        val v = (t.firstOrNull { it.first == text } ?: t.firstOrNull { it.first.contains(text, true) })?.second
        var c = v
        while (c != null && !c.isClickable) c = c.parent as? View
        if (c == null) println("START no clickable '$text'") else c.performClick()
    }

    private fun after(step: String) {
        pump()
        val a = ctl.get()
        val d = a.window.decorView
        val name = "%02d-%s.png".format(shot++, step.replace(Regex("[^A-Za-z0-9_]+"), "_").take(40))
        if (d.width > 0) {
            val bmp = Bitmap.createBitmap(d.width, d.height, Bitmap.Config.ARGB_8888)
            d.draw(Canvas(bmp))
            File(out, name).outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("START ---- $step -> target/start/$name")
        println("START texts: " + texts().joinToString(" | ") { it.first.replace('\n', ' ') })
        val log = AppLog.lastLines()
        log.drop(log.lastIndexOf(lastLog) + 1).forEach { println("START log: $it") }
        lastLog = log.lastOrNull()
    }
}
