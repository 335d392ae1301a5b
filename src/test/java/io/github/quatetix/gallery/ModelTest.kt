/*
 * Tests GalleryModel without an activity, built with the test Application and a SavedStateHandle
 * that a test may prefill. loaded() grants access, starts a read and waits for it. until() polls
 * the main looper up to 1000 times at 10 ms, so posted results arrive. Most tests use the seeded
 * store: Clip and Beach on 14 July 2024, Receipt and Harbour in May 2023, an app asset and the
 * trashed Blurry.
 */
package io.github.quatetix.gallery

import android.content.Context
import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** GalleryModel's rules, on the stand-in media store. */
class ModelTest : GalleryRun() {
    /**
     * About 10 seconds at most; idling on each pass runs work posted to the main thread.
     */
    private fun until(condition: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("Condition not met")
    }

    private fun loaded(saved: SavedStateHandle = SavedStateHandle()): GalleryModel {
        grant()
        return GalleryModel(app, saved).apply {
            refresh()
            until { !loading }
        }
    }

    private fun GalleryModel.names() = visible.map { it.name }

    private fun GalleryModel.item(name: String) = (photos + trashed).first { it.name == name }

    @Test
    fun visibleFiltersByWordsAlbumTabScopeAndOrder() {
        seed()
        val model = loaded()
        // Newest first: Clip at 13:00 comes before Beach at noon; the app asset and the trashed
        // photo are left out.
        assertEquals(listOf("Clip.mp4", "Beach.png", "Receipt.png", "Harbour.png"), model.names())
        model.search("camera HARB")
        assertEquals(listOf("Harbour.png"), model.names())
        model.album(bucket("Pictures/Screenshots"))
        // Harbour is not in Screenshots, so album and search together leave nothing.
        assertEquals(emptyList<String>(), model.names())
        model.search("")
        assertEquals(listOf("Receipt.png"), model.names())
        model.album(null)
        // Scope 2023 keeps Receipt and Harbour; oldest puts Harbour, on 2 May, first.
        model.grouping(PhotoGrouping.ALL, "2023")
        model.oldest(true)
        assertEquals(listOf("Harbour.png", "Receipt.png"), model.names())
        model.tab("trash")
        assertEquals(listOf("Blurry.png"), model.names())
    }

    @Test
    fun aSupersededLoadNeitherReportsNorReplacesNewerRows() {
        seed()
        val model = loaded()
        val slow = CountDownLatch(1)
        // The latch stays closed, holding the read that the next refresh starts.
        store.hold = slow
        val before = store.reads
        model.refresh()
        until { store.reads > before }
        store.hold = null
        store.add("Late.png", "DCIM/Camera/", at(2025, 1, 1), android.graphics.Color.CYAN)
        model.refresh()
        // The newer refresh finishes while the first read is still held.
        until { !model.loading && model.photos.any { it.name == "Late.png" } }
        slow.countDown()
        // Time for the released read to end and post; the model must then keep the newer rows,
        // report no error and have loading off.
        Thread.sleep(200)
        until { true }
        assertNull(model.error)
        assertFalse(model.loading)
        assertTrue(model.photos.any { it.name == "Late.png" })
    }

    @Test
    fun selectionIsCappedAt2000() {
        // 2001 items, each one second older than the one before.
        repeat(2001) { store.add("p$it.png", "DCIM/Camera/", at(2024, 1, 1) - it * 1000L, android.graphics.Color.BLUE) }
        val model = loaded()
        model.selectAll()
        // Select all refuses more than 2000 visible items, so no selection mode starts.
        assertFalse(model.selecting)
        model.photos.take(2000).forEach(model::select)
        // The 2001st pick is refused with a message.
        model.select(model.photos.last())
        assertEquals(2000, model.selection.size)
        assertEquals("Select up to 2,000 items at a time.", model.error)
    }

    @Test
    fun changeRefusesItemsInTheOtherStateAndAnythingWhilePending() {
        seed()
        val model = loaded()
        // Blurry is already trashed, so asking to trash it fails.
        model.change(listOf(model.item("Blurry.png")), true) {}
        assertEquals("These items changed. Refresh before trying again.", model.error)
        // An empty list starts nothing.
        model.change(emptyList(), true) {}
        assertNull(model.pending)
        model.change(listOf(model.item("Beach.png")), true) {}
        val pending = model.pending!!
        // While one change is pending, a second change, the app-asset and album settings and
        // selection all leave state as it was.
        model.change(listOf(model.item("Harbour.png")), true) {}
        assertEquals(pending, model.pending)
        model.hideAppAssets(false)
        assertTrue(model.hideAppAssets)
        model.albumIncluded(bucket("DCIM/Camera"), false)
        assertTrue(model.albumIncluded(model.sourceAlbums.first { it.name == "Camera" }))
        model.select(model.item("Harbour.png"))
        assertTrue(model.selection.isEmpty())
    }

    @Test
    fun anApprovedChangeLeavesTheSelectionAndClosesThePhotoARefusedOneKeepsThem() {
        seed()
        val model = loaded()
        val beach = model.item("Beach.png")
        val harbour = model.item("Harbour.png")
        model.select(beach)
        model.select(harbour)
        // An open item that the approved change removes is closed.
        model.open(beach)
        model.change(listOf(beach), true) {}
        model.changeResult(true)
        assertEquals(setOf(harbour.id), model.selection)
        assertNull(model.selected)
        assertNull(model.pending)
        until { !model.loading }
        model.change(listOf(harbour), true) {}
        model.changeResult(false)
        assertEquals(setOf(harbour.id), model.selection)
        assertNull(model.pending)
    }

    @Test
    fun aRestoredChangeIsCheckedOnceAndAPartOnlyDoneOneIsReported() {
        seed()
        val beach = uris.getValue("Beach.png").toString()
        val harbour = uris.getValue("Harbour.png").toString()
        // Prefills the keys that the model reads a saved change from: token, ids and whether it
        // was a trash.
        fun saved(ids: List<String>) = SavedStateHandle(
            mapOf("change-token" to "t", "change-ids" to ArrayList(ids), "change-trash" to true),
        )
        // Beach is already trashed when the model starts, so of Beach and Harbour only one
        // changed.
        store.trash(listOf(uris.getValue("Beach.png")), true)
        val model = loaded(saved(listOf(beach, harbour)))
        model.recoverChange()
        until { model.pending == null && !model.loading }
        assertEquals("Some items changed while Gallery was closed. Review Photos and Recently deleted before trying again.", model.error)
        // With only Beach saved, the change is complete and no message appears.
        val done = loaded(saved(listOf(beach)))
        done.recoverChange()
        until { done.pending == null && !done.loading }
        assertNull(done.error)
        // A saved list of 2001 ids, or of none, leaves nothing pending.
        assertNull(loaded(saved(List(2001) { beach })).pending)
        assertNull(loaded(saved(emptyList())).pending)
    }

    @Test
    fun dateBackStepsOutOneLevelAndOpenPeriodInOne() {
        seed()
        val model = loaded()
        model.grouping(PhotoGrouping.YEARS)
        // Each open goes one level in: year to months, month to days, day to all items of that
        // day.
        model.openPeriod("2024")
        assertEquals(PhotoGrouping.MONTHS to "2024", model.grouping to model.dateScope)
        model.openPeriod("2024-07")
        model.openPeriod("2024-07-14")
        assertEquals(PhotoGrouping.ALL to "2024-07-14", model.grouping to model.dateScope)
        model.dateBack()
        assertEquals(PhotoGrouping.DAYS to "2024-07", model.grouping to model.dateScope)
        model.dateBack()
        assertEquals(PhotoGrouping.MONTHS to "2024", model.grouping to model.dateScope)
        model.dateBack()
        assertEquals(PhotoGrouping.YEARS to null, model.grouping to model.dateScope)
        // Undated has no lower levels, so back returns straight to years.
        model.openPeriod("undated")
        assertEquals(PhotoGrouping.ALL to "undated", model.grouping to model.dateScope)
        model.dateBack()
        assertEquals(PhotoGrouping.YEARS to null, model.grouping to model.dateScope)
    }

    @Test
    fun navigateStopsAtBothEnds() {
        seed()
        val model = loaded()
        model.open(model.visible.first())
        // At the first item -1 stays put; at the last item, +1 does.
        model.navigate(-1)
        assertEquals(model.visible.first().id, model.selected)
        model.navigate(1)
        assertEquals(model.visible[1].id, model.selected)
        model.open(model.visible.last())
        model.navigate(1)
        assertEquals(model.visible.last().id, model.selected)
    }

    @Test
    fun columnsAreClampedToThreeOrFour() {
        // A stored 9 reads back as 4, and asking for 2 gives 3.
        app.getSharedPreferences("gallery-display", Context.MODE_PRIVATE).edit().putInt("columns", 9).commit()
        val model = loaded()
        assertEquals(4, model.columns)
        model.columns(2)
        assertEquals(3, model.columns)
    }
}
