package io.github.quatetix.gallery

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 11: settings and album visibility, from MainActivity. */
class SettingsTest : GalleryRun() {
    private fun settings() {
        tag("gallery-settings").performClick()
        text("Aurora Gallery")
    }

    private fun back() = compose.onNodeWithContentDescriptionExact("Back").performClick()

    private fun restart() {
        controller.pause().stop().destroy()
        launch()
    }

    @Test
    fun settingsChangeTheLibraryAndAreKeptAcrossARestart() {
        seed()
        grant(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        val activity = launch()
        text("3 photos · 1 video")
        settings()
        text("Selected photos and videos")
        tag("gallery-manage-access").performClick()
        assertEquals(photoPermissions().toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        text("Android permissions").performClick()
        val details = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals(Uri.parse("package:io.github.quatetix.gallery"), details.data)
        tag("gallery-compact").performClick()
        tag("gallery-sort-oldest").performClick()
        tag("gallery-hide-app-assets").performScrollTo().performClick()
        text("Synology isn't configured yet.", substring = true).performScrollTo()
        text("Version 0.4.6").performScrollTo()
        text("Gallery")
        back()
        text("4 photos · 1 video")
        photo("cache.png")
        val top = { name: String -> photo(name).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("cache.png") < top("Clip.mp4"))
        restart()
        text("4 photos · 1 video")
        assertEquals(4, model().columns)
        assertTrue(model().oldest)
    }

    @Test
    fun manageAlbumsHidesAFolderEverywhereAndLocksWhileAChangeIsPending() {
        seed()
        grant()
        launch()
        text("3 photos · 1 video")
        settings()
        tag("gallery-manage-albums").performScrollTo().performClick()
        text("Manage albums")
        tag("gallery-album-visible:${bucket("Pictures/Screenshots")}").performClick()
        tag("gallery-albums-done").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("gallery-albums-done")).fetchSemanticsNodes().isEmpty() }
        back()
        text("2 photos · 1 video")
        tag("gallery-tab-albums").performClick()
        gone("Screenshots")
        restart()
        text("2 photos · 1 video")
        photo("Beach.png").performTouchInput { longClick() }
        ask("gallery-delete-selected")
        tag("gallery-cancel-selection")
        settings()
        tag("gallery-hide-app-assets").performScrollTo().assertIsNotEnabled()
        tag("gallery-manage-albums").performScrollTo().performClick()
        tag("gallery-album-visible:${bucket("DCIM/Camera")}").assertIsNotEnabled()
    }
}

