/*
 * Checks date periods and albums through the screen. Year, month and day cards narrow the grid,
 * and date-back climbs one level at a time. An album opens its items and returns to the main grid
 * by the Back button or by system back.
 */
package io.github.quatetix.gallery

import android.graphics.Color
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/** Jobs 4 and 5: dates and albums, from MainActivity. */
class DatesAlbumsTest : GalleryRun() {
    @Test
    fun periodsNarrowTheGridAndTheScopeRowStepsBack() {
        seed()
        // Both dates are 0, so the item lands in the undated period, listed after the years.
        uris["Undated.png"] = store.add("Undated.png", "DCIM/Camera/", 0, Color.BLACK, modified = 0)
        grant()
        launch()
        text("4 photos · 1 video")
        tag("gallery-group-years").performClick()
        tag("gallery-period:2024")
        tag("gallery-date-cards").performScrollToNode(hasTestTag("gallery-period:undated"))
        text("Date unavailable")
        text("1 item")
        tag("gallery-date-cards").performScrollToNode(hasTestTag("gallery-period:2024"))
        tag("gallery-period:2024").performClick()
        tag("gallery-date-scope")
        tag("gallery-period:2024-07").performClick()
        // July 2024 holds Beach at noon and Clip an hour later, both on the 14th, so its day card
        // counts 2.
        text("1 photo · 1 video")
        tag("gallery-day:2024-07-14")
        text("2")
        tag("gallery-day:2024-07-14").performClick()
        photo("Beach.png")
        photo("Clip.mp4")
        tag("gallery-date-back").performClick()
        tag("gallery-day:2024-07-14")
        tag("gallery-date-back").performClick()
        tag("gallery-period:2024-07")
        // Clearing the scope shows periods of other years again, such as 2023-05.
        tag("gallery-all-dates").performClick()
        tag("gallery-period:2023-05")
        gone("Back to dates")
        text("4 photos · 1 video")
    }

    @Test
    fun anAlbumOpensItsPhotosAndBackReturns() {
        seed()
        grant()
        launch()
        text("3 photos · 1 video")
        tag("gallery-tab-albums").performClick()
        tag("album:${bucket("DCIM/Camera")}")
        // Camera counts Beach, Clip and Harbour; the trashed Blurry is left out.
        text("3 items")
        text("Screenshots")
        // Typing filters the album list, so Camera disappears.
        tag("gallery-search").performTextInput("scr")
        gone("Camera")
        tag("gallery-search").performTextClearance()
        tag("album:${bucket("DCIM/Camera")}").performClick()
        text("Camera")
        text("2 photos · 1 video")
        photo("Harbour.png")
        compose.onNodeWithContentDescriptionExact("Back").performClick()
        text("Gallery")
        text("3 photos · 1 video")
        tag("gallery-tab-albums").performClick()
        tag("album:${bucket("Pictures/Screenshots")}").performClick()
        text("1 photo")
        // System back leaves the album just as the Back button does.
        compose.runOnUiThread { activity().onBackPressedDispatcher.onBackPressed() }
        text("Gallery")
        text("3 photos · 1 video")
    }
}
