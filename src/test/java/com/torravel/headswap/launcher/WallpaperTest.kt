/*
 * Imports a generated PNG through WallpaperImport, switches the model to the custom wallpaper and
 * loads it at a screen size. It then checks that a missing source fails the import, and that
 * clearing the choice deletes the imported file and returns the model to no wallpaper.
 */
package com.torravel.headswap.launcher

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** L12: a picture chosen on the phone becomes the launcher's wallpaper, and clearing it takes it back. */
@RunWith(RobolectricTestRunner::class)
class WallpaperTest {
    @Test fun importedPictureBecomesTheWallpaperUntilCleared() {
        val ctx = RuntimeEnvironment.getApplication()
        LauncherModel.init(ctx)
        // A wide 5120 by 300 picture is written to the cache directory as the source the phone
        // would pick.
        val src = File(ctx.cacheDir, "pick.png").also { ImageIO.write(BufferedImage(5120, 300, BufferedImage.TYPE_INT_RGB), "png", it) }
        assertTrue(WallpaperImport.run(ctx, Uri.fromFile(src)))
        LauncherModel.setCustomWallpaper(ctx)
        assertEquals(WallpaperId.CUSTOM, LauncherModel.wallpaper)
        // After init, the first switch to the custom wallpaper leaves the version at 1; the loader
        // is asked with that version and a 640 by 360 target.
        assertEquals(1, LauncherModel.wallpaperVer)
        assertNotNull(WallpaperLoader.load(ctx, WallpaperId.CUSTOM, LauncherModel.wallpaperVer, 640, 360))
        // A file URI to a path that does not exist makes run return false.
        assertFalse(WallpaperImport.run(ctx, Uri.fromFile(File(ctx.cacheDir, "missing.png"))))
        LauncherModel.chooseWallpaper(clear = true)
        // Clearing removes the imported file, so the custom wallpaper is no longer available.
        assertFalse(WallpaperImport.file(ctx).exists())
        assertEquals(WallpaperId.NONE, LauncherModel.wallpaper)
        assertFalse(WallpaperLoader.available(ctx, WallpaperId.CUSTOM))
    }
}
