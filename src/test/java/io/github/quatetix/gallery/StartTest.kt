package io.github.quatetix.gallery

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : GalleryRun() {
    @Test
    fun withoutAccessAsksForIt() {
        launch()
        text("Your photos, together").assertIsDisplayed()
        tag("gallery-grant-access").assertIsDisplayed()
        text("Grant access").assertIsDisplayed()
    }

    /** The start command: the library with seeded photos, drawn to target/gallery.png. */
    @Test
    fun showsTheLibrary() {
        seed()
        grant()
        val activity = launch()
        text("3 photos · 1 video")
        photo("Beach.png")
        idle()
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        compose.runOnIdle { decor.draw(Canvas(bitmap)) }
        File("target").mkdirs()
        File("target/gallery.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val colours = (0 until bitmap.height step 4).flatMap { y -> (0 until bitmap.width step 4).map { bitmap.getPixel(it, y) } }.toSet()
        assertTrue(colours.size > 10)
    }
}
