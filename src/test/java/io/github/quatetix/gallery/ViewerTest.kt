package io.github.quatetix.gallery

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.media.MediaPlayer
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.geometry.Offset
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVideoView

/** Jobs 8 to 10: the viewer, video and a picture opened from another app, from MainActivity. */
class ViewerTest : GalleryRun() {
    private fun open(name: String) {
        photo(name).performClick()
        tag("gallery-viewer")
    }

    private fun decoded(name: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription(name)).fetchSemanticsNodes().isNotEmpty() }

    private fun controls() {
        tag("gallery-photo-page").performClick()
        tag("gallery-viewer-top-controls")
    }

    private fun state(value: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, value))
            .fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aTileOpensTheViewerWhichPagesShowsInfoAndCloses() {
        seed()
        grant()
        launch()
        open("Beach.png")
        decoded("Beach.png")
        controls()
        tag("gallery-previous").assertIsEnabled()
        tag("gallery-next").performClick()
        decoded("Receipt.png")
        text("Screenshots")
        tag("gallery-next").performClick()
        decoded("Harbour.png")
        tag("gallery-next").assertIsNotEnabled()
        tag("gallery-photo-info").performClick()
        text("Photo info")
        text("DCIM/Camera/")
        text("96 × 64")
        text("Taken:", substring = true)
        text("Close").performClick()
        tag("gallery-photo-page").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("gallery-viewer-top-controls")).fetchSemanticsNodes().isEmpty() }
        compose.runOnUiThread { activity().onBackPressedDispatcher.onBackPressed() }
        text("3 photos · 1 video")
    }

    @Test
    fun doubleTapAndPinchZoomAndZoomStopsPaging() {
        uris["Wide.png"] = store.add("Wide.png", "DCIM/Camera/", at(2024, 1, 1), Color.BLUE, width = 1600, height = 1200)
        uris["Next.png"] = store.add("Next.png", "DCIM/Camera/", at(2023, 1, 1), Color.GREEN)
        grant()
        launch()
        open("Wide.png")
        decoded("Wide.png")
        state("Fit to screen")
        tag("gallery-photo-page").performTouchInput { doubleClick() }
        state("Zoomed to 100% of full size")
        tag("gallery-photo-pager").performTouchInput { swipeLeft() }
        decoded("Wide.png")
        assertEquals(uris.getValue("Wide.png").toString(), model().selected)
        tag("gallery-photo-page").performTouchInput { doubleClick() }
        state("Fit to screen")
        tag("gallery-photo-page").performTouchInput {
            pinch(center - Offset(10f, 0f), center - Offset(150f, 0f), center + Offset(10f, 0f), center + Offset(150f, 0f))
        }
        compose.waitUntil(10_000) {
            compose.onAllNodes(SemanticsMatcher("zoomed") { it.config.getOrElseNullable(SemanticsProperties.StateDescription) { null }?.startsWith("Zoomed") == true })
                .fetchSemanticsNodes().isNotEmpty()
        }
        // A picture smaller than the screen is already past its native size when fitted, so a
        // double tap keeps it fitted.
        tag("gallery-photo-page").performTouchInput { doubleClick() }
        state("Fit to screen")
        tag("gallery-photo-pager").performTouchInput { swipeLeft() }
        decoded("Next.png")
        tag("gallery-photo-page").performTouchInput { doubleClick() }
        tag("gallery-photo-page").assert(SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "Fit to screen"))
    }

    @Test
    fun shareWallpaperAndTheirFailure() {
        seed()
        grant()
        launch()
        open("Beach.png")
        controls()
        tag("gallery-share").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(uris["Beach.png"], send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        tag("gallery-photo-more").performClick()
        tag("gallery-set-wallpaper").performClick()
        val wallpaper = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(uris["Beach.png"], wallpaper.data)
        shadowOf(app).checkActivities(true)
        tag("gallery-photo-more").performClick()
        tag("gallery-set-wallpaper").performClick()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Wallpaper preview could not open."))
    }

    @Test
    fun deleteAndRestoreOneItemFromTheViewer() {
        seed()
        grant()
        val activity = launch()
        open("Beach.png")
        controls()
        ask("gallery-delete-photo")
        store.answer(activity, true)
        text("2 photos · 1 video")
        tag("gallery-tab-trash").performClick()
        open("Blurry.png")
        controls()
        text("Recover until", substring = true)
        ask("gallery-restore-photo")
        store.answer(activity, true)
        text("Recently deleted")
        text("1 photo")
    }

    @Test
    fun aVideoTileShowsItsLengthAndPlaysOrSaysWhyNot() {
        seed()
        grant()
        launch()
        text("▶ 1:15")
        open("Clip.mp4")
        player().onPreparedListener.onPrepared(null)
        tag("gallery-video-playing")
        compose.runOnUiThread { activity().onBackPressedDispatcher.onBackPressed() }
        open("Clip.mp4")
        player().onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        tag("gallery-video-error")
    }

    /** Presses play; the player is Robolectric's VideoView, which the test answers for. */
    private fun player(): ShadowVideoView {
        tag("gallery-play-video").performClick()
        idle()
        val views = ArrayDeque(listOf(activity().window.decorView))
        while (views.isNotEmpty()) {
            val view = views.removeFirst()
            if (view is VideoView) return shadowOf(view).also { assertEquals(uris["Clip.mp4"].toString(), it.videoURIString) }
            if (view is ViewGroup) (0 until view.childCount).forEach { views.add(view.getChildAt(it)) }
        }
        throw AssertionError("No video view")
    }

    @Test
    fun anotherAppOpensAPictureAloneOnceAndOnlyByContentOrFile() {
        seed()
        grant()
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(uris["Harbour.png"], "image/png"))
        decoded(uris.getValue("Harbour.png").lastPathSegment!!)
        controls()
        tag("gallery-share")
        gone("Delete")
        tag("gallery-next").assertIsNotEnabled()
        compose.runOnUiThread { activity().onBackPressedDispatcher.onBackPressed() }
        text("3 photos · 1 video")
        controller.recreate()
        text("3 photos · 1 video")
        assertEquals(null, model().current)
        controller.pause().stop().destroy()
        val file = File(app.cacheDir, "shared.png")
        app.cacheDir.listFiles()!!.first { it.name.startsWith("media-") }.copyTo(file)
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/png"))
        decoded("shared.png")
        controller.pause().stop().destroy()
        launch(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://example.com/a.png"), "image/png"))
        text("This image address is not supported.")
    }
}
