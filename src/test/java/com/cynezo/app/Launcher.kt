/*
 * Takes a screenshot rather than checking anything. It starts MainActivity with native graphics so
 * real pixels are drawn, lets the main looper run for one second, draws the window's decor view
 * into a bitmap of the same size, and writes it as a PNG to target/screen.png under the working
 * directory.
 */
package com.cynezo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Démarre MainActivity sous Robolectric et enregistre l'écran dans target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val view = Robolectric.setupActivity(MainActivity::class.java).window.decorView
        // Running the looper gives pending layout and drawing work time to finish before the
        // view's size is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Quality 100 is passed, and PNG compression is lossless.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
