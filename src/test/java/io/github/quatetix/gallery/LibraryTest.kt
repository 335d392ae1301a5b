/*
 * Tests access, the grid and search through the screen. It covers granting from the grant-access
 * button or from partial access, picking up media added later, the refresh button and pull
 * gesture, a failed read, and search by words.
 */
package io.github.quatetix.gallery

import android.Manifest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 3: access, the photos grid and search, from MainActivity. */
class LibraryTest : GalleryRun() {
    @Test
    fun grantAccessLeadsThroughThePermissionRequestToThePhotos() {
        seed()
        val activity = launch()
        tag("gallery-grant-access").performClick()
        // The request must ask for exactly the full photoPermissions() list.
        assertArrayEquals(photoPermissions(), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, *photoPermissions())
        text("3 photos · 1 video")
        photo("Beach.png").assertIsDisplayed()
        // The observer registered after the answer brings in what the media store adds later.
        uris["Late.png"] = store.add("Late.png", "DCIM/Camera/", at(2024, 8, 1), android.graphics.Color.CYAN)
        // 500 ms of looper time lets the observer's delayed reload run.
        advance(500)
        text("4 photos · 1 video")
        photo("Late.png")
    }

    @Test
    fun partialAccessShowsItsLabelAndAllowAll() {
        seed()
        // Only the user-selected permission gives partial access, which shows the label and an
        // Allow all button.
        grant(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        val activity = launch()
        text("Selected photos and videos").assertIsDisplayed()
        text("3 photos · 1 video")
        text("Allow all").performClick()
        assertArrayEquals(photoPermissions(), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        answerPermissions(activity, *photoPermissions())
        // Once all permissions are granted, both the label and the button go away.
        gone("Selected photos and videos")
        gone("Allow all")
    }

    @Test
    fun refreshAndPullToRefreshReadTheMediaStoreAgain() {
        seed()
        grant()
        launch()
        text("3 photos · 1 video")
        uris["Late.png"] = store.add("Late.png", "DCIM/Camera/", at(2024, 8, 1), android.graphics.Color.CYAN)
        tag("gallery-refresh").performClick()
        photo("Late.png")
        uris["Later.png"] = store.add("Later.png", "DCIM/Camera/", at(2024, 8, 2), android.graphics.Color.CYAN)
        tag("gallery-pull-refresh").performTouchInput { swipeDown() }
        photo("Later.png")
        // The three seeded photos plus Late and Later.
        text("5 photos · 1 video")
    }

    @Test
    fun aReadFailureShowsItsMessageAndClearsTheGrid() {
        seed()
        grant()
        launch()
        text("3 photos · 1 video")
        // The next read fails, so refresh reports an error and empties the grid.
        store.unavailable = true
        tag("gallery-refresh").performClick()
        text("Could not read local photos. Check photo access and try Refresh.")
        text("No photos available with the current access")
        text("No items")
    }

    @Test
    fun searchFiltersByWordsOfNameAndAlbum() {
        seed()
        grant()
        launch()
        text("3 photos · 1 video")
        // Each word must match the name or the album, case ignored: camera matches every Camera
        // item, and HARB leaves only Harbour.
        tag("gallery-search").performTextInput("camera HARB")
        text("1 photo")
        photo("Harbour.png")
        // Beach matches camera but not HARB, so no node shows it.
        assertEquals(0, compose.onAllNodesWithText("Beach.png").fetchSemanticsNodes().size)
        compose.onNodeWithContentDescriptionExact("Clear search").performClick()
        text("3 photos · 1 video")
        // A query that matches nothing shows the empty-search text.
        tag("gallery-search").performTextInput("nothing like this")
        text("No matching photos")
    }
}
