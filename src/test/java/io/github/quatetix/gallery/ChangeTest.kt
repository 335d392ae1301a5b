/*
 * Drives MainActivity as a user would: it seeds the store, grants access and launches, then
 * selects tiles, asks for a delete or restore and lets store.answer play the system confirmation.
 * Results are checked through the header counts and the selection text, and returnAfterDeath
 * covers both a saved pending change and saved navigation state.
 */
package io.github.quatetix.gallery

import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import org.junit.Assert.assertEquals
import org.junit.Test

/** Jobs 6, 7 and 12: selection, delete, Recently deleted and recovery, from MainActivity. */
class ChangeTest : GalleryRun() {
    /**
     * A long press starts selection mode; after that, plain taps toggle tiles.
     */
    private fun select(name: String) = photo(name).performTouchInput { longClick() }

    @Test
    fun longPressSelectsTapsToggleSelectAllAndCancel() {
        seed()
        grant()
        launch()
        select("Beach.png")
        text("1 selected")
        photo("Harbour.png").performClick()
        text("2 selected")
        photo("Harbour.png").performClick()
        text("1 selected")
        // Four: the three visible photos and the video; the app asset and the trashed photo are
        // not shown.
        tag("gallery-select-all").performClick()
        text("4 selected")
        tag("gallery-cancel-selection").performClick()
        text("Gallery")
    }

    @Test
    fun anApprovedDeleteLeavesTheGridAndARefusalKeepsTheSelection() {
        seed()
        grant()
        val activity = launch()
        select("Harbour.png")
        ask("gallery-delete-selected")
        // Refusing leaves the selection as it was.
        store.answer(activity, false)
        text("1 selected")
        photo("Beach.png").performClick()
        text("2 selected")
        ask("gallery-delete-selected")
        store.answer(activity, true)
        // Clip and Receipt remain; the trash then holds Blurry plus the two deleted photos.
        text("1 photo · 1 video")
        gone("Harbour.png")
        text("Gallery")
        tag("gallery-tab-trash").performClick()
        text("3 photos")
    }

    @Test
    fun recentlyDeletedShowsItsPolicyAndRestores() {
        seed()
        grant()
        val activity = launch()
        tag("gallery-tab-trash").performClick()
        text("Recently deleted")
        tag("gallery-trash-policy")
        text("Recover until", substring = true)
        select("Blurry.png")
        ask("gallery-restore-selected")
        // Restoring Blurry empties the trash and lifts the photo count from three to four.
        store.answer(activity, true)
        text("Recently deleted is empty")
        tag("gallery-tab-photos").performClick()
        text("4 photos · 1 video")
    }

    @Test
    fun aChangePendingWhenTheProcessDiedIsCheckedOnReturn() {
        seed()
        grant()
        launch()
        select("Beach.png")
        photo("Harbour.png").performClick()
        ask("gallery-delete-selected")
        // The user approved while Gallery was gone, and only one of the two items changed.
        store.trash(listOf(uris.getValue("Beach.png")), true)
        // Only Beach was trashed, so Harbour stays selected and visible next to Receipt and Clip.
        returnAfterDeath()
        text("Some items changed while Gallery was closed. Review Photos and Recently deleted before trying again.")
        text("1 selected")
        text("2 photos · 1 video", substring = false)
    }

    @Test
    fun selectionTabAlbumQueryGroupingAndScopeSurviveRecreation() {
        seed()
        grant()
        launch()
        tag("gallery-tab-albums").performClick()
        tag("album:${bucket("DCIM/Camera")}").performClick()
        tag("gallery-search").performTextInput("a")
        select("Beach.png")
        // State saved here must bring back the album, the query and the selection.
        returnAfterDeath()
        text("1 selected")
        tag("gallery-cancel-selection").performClick()
        text("Camera")
        assertEquals("a", model().query)
        compose.onNodeWithContentDescriptionExact("Back").performClick()
        // Years grouping, then 2024 opens its months; both the scope and the MONTHS grouping must
        // survive the second recreation.
        tag("gallery-group-years").performClick()
        tag("gallery-period:2024").performClick()
        returnAfterDeath()
        tag("gallery-date-scope")
        tag("gallery-period:2024-07")
        assertEquals(PhotoGrouping.MONTHS, model().grouping)
    }
}
