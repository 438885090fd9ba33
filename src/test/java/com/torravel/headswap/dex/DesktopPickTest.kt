/*
 * Checks that desktop launcher choices come from installed packages and that picking one in the
 * settings screen is saved. The first test registers three activities in Robolectric's package
 * manager, each with a different set of MAIN categories, then reads DesktopPick's option list and
 * its matching of a saved value. The second registers one launcher and sets the bridge mode to
 * desktop. It then opens the mode section of MainActivity, clicks the row showing the launcher's
 * label and reads the saved component back from DexPrefs.
 */
package com.torravel.headswap.dex

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torravel.headswap.MainActivity
import com.torravel.headswap.aa.AaPrefs
import com.torravel.headswap.aa.BridgeMode
import com.torravel.headswap.ui.SettingsSection
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DesktopPickTest {
    @Test
    fun desktopChoicesAreInstalledLaunchersThatAreAlsoHome() {
        val app = RuntimeEnvironment.getApplication()
        val pm = shadowOf(app.packageManager)
        // Each call installs the package, registers its exported activity and gives it a MAIN
        // filter with exactly the given categories, so only queries for those categories find it.
        fun install(pkg: String, cls: String, vararg categories: String) {
            val info = ApplicationInfo().apply { packageName = pkg; enabled = true }
            val activity = ActivityInfo().apply { packageName = pkg; name = cls; exported = true; applicationInfo = info }
            pm.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
            pm.addOrUpdateActivity(activity)
            pm.addIntentFilterForActivity(
                ComponentName(pkg, cls),
                IntentFilter(Intent.ACTION_MAIN).apply { categories.forEach(::addCategory) },
            )
        }
        install("com.desk.home", "com.desk.home.Main", Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_HOME)
        install("com.plain.app", "com.plain.app.Main", Intent.CATEGORY_LAUNCHER)
        install("com.only.home", "com.only.home.Home", Intent.CATEGORY_HOME)

        // Only com.desk.home has both LAUNCHER and HOME, so a single flattened "package/class" key
        // is expected; the launcher-only and home-only activities are left out.
        val options = DesktopPick.installed(app)
        assertEquals(listOf("com.desk.home/com.desk.home.Main"), options.map { it.key })
        // A saved value naming a class that is not among the options still resolves to options[0],
        // the only choice from the same package.
        assertEquals(options[0], DesktopPick.selected("com.desk.home/.Other", options))
    }

    @Test
    fun settingsModeStoresTheChosenDesktopLauncher() {
        val app = RuntimeEnvironment.getApplication()
        val home = ComponentName("com.desk.home", "com.desk.home.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(home).apply { exported = true; nonLocalizedLabel = "Desk" }
        shadowOf(app.packageManager).addIntentFilterForActivity(home, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER); addCategory(Intent.CATEGORY_HOME) })
        AaPrefs(app).bridgeMode = BridgeMode.DESKTOP
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.showSettingsSection(SettingsSection.MODE)
        // Collects a view and all its descendants depth-first, so the label can be found anywhere
        // under the decor view.
        fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
        var v: View? = views(a.window.decorView).first { (it as? TextView)?.text == "Desk" }
        // The label view itself may not be clickable, so the loop climbs parents to the first
        // clickable ancestor; if none exists, the !! below fails the test.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick()
        assertEquals("com.desk.home/com.desk.home.Main", DexPrefs(app).desktopComponent)
    }
}
