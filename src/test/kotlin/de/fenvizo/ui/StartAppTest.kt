/*
 * Starts the app through AppHost, waits for its home screen, checks that the screen texts include
 * the uppercased games nearby heading, the run button and the name field, then draws the window's
 * decor view into a bitmap with Robolectric's native graphics and writes it as a PNG.
 */
package de.fenvizo.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start: the real app from the manifest, its first screen saved as target/screen.png and its texts printed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun theAppStartsOnItsHomeScreen() {
        val app = AppHost.start()
        AppHost.waitForText("HOST A GAME")
        val texts = Screen.texts()
        println("Screen texts: $texts")
        assertTrue(texts.containsAll(listOf("Games nearby".uppercase(), "RUN GAME", "Your name")))
        app.onActivity { activity ->
            val view = activity.window.decorView
            // The decor view's laid-out size is used; a width or height of 0 would make
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and opening the stream fails if the
            // target folder does not exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved: target/screen.png (${view.width}x${view.height})")
        }
    }
}
