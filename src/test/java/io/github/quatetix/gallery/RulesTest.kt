/*
 * Tests the pure rules directly, with no activity: app-asset folders, album inclusion, date
 * periods and scopes, period labels, albums, photo geometry and pinch zoom, and durations. Dates
 * use UTC, so day keys do not depend on the machine's zone.
 */
package io.github.quatetix.gallery

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on, each checked where its branches part. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val utc: ZoneId = ZoneOffset.UTC

    /**
     * Builds a photo dated at noon UTC on the given day, or dated 0 when day is null; album id and
     * name are the same text.
     */
    private fun photo(name: String, day: String?, album: String = "a", path: String = "DCIM/Camera/") = Photo(
        Uri.parse("content://media/external/images/media/$name"), name, album, album,
        day?.let { LocalDate.parse(it).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() } ?: 0,
        0, 0, 0, false, relativePath = path,
    )

    @Test
    fun appAssetFolders() {
        assertTrue(appAssetFolder("Pictures/.thumbnails/"))
        // Android/data counts only at the start of the path, not under Documents; backslashes act
        // as separators too.
        assertTrue(appAssetFolder("Android/data/com.example/files/"))
        assertFalse(appAssetFolder("Documents/Android/data/"))
        assertTrue(appAssetFolder("DCIM\\Cache\\"))
        assertFalse(appAssetFolder("DCIM/Stickers/"))
        // A Stickers folder counts under Messenger/Media but not under DCIM.
        assertTrue(appAssetFolder("Messenger/Media/Stickers/"))
        assertFalse(appAssetFolder("DCIM/Camera/"))
    }

    @Test
    fun hiddenWinsOverIncludedAndIncludedBypassesOnlyTheAssetCheck() {
        val asset = photo("x", null, "cache", "Pictures/.thumbnails/")
        // Arguments: photo, hide app assets, hidden albums, included albums. An asset is hidden
        // when hiding is on unless its album is included; a hidden album stays hidden even when it
        // is also included.
        assertFalse(albumIncluded(asset, true, emptySet(), emptySet()))
        assertTrue(albumIncluded(asset, true, emptySet(), setOf("cache")))
        assertTrue(albumIncluded(asset, false, emptySet(), emptySet()))
        assertFalse(albumIncluded(asset, false, setOf("cache"), setOf("cache")))
    }

    @Test
    fun periodsRunNewestFirstOrOldestFirstWithUndatedLast() {
        val photos = listOf(photo("a", "2023-05-02"), photo("b", null), photo("c", "2024-07-14"), photo("d", "2023-12-31"))
        // Years run newest first, months oldest first when asked, and undated stays last either
        // way.
        assertEquals(listOf("2024", "2023", "undated"), photoPeriods(photos, PhotoGrouping.YEARS, utc, false).map { it.key })
        assertEquals(listOf("2023-05", "2023-12", "2024-07", "undated"), photoPeriods(photos, PhotoGrouping.MONTHS, utc, true).map { it.key })
        // The 2023 period holds a and d, in the order they were given.
        assertEquals(listOf("a", "d"), photoPeriods(photos, PhotoGrouping.YEARS, utc, false)[1].photos.map { it.name })
        assertEquals("2024-07-14", photoPeriods(photos, PhotoGrouping.DAYS, utc, false).first().key)
    }

    @Test
    fun scopesAreValidatedAndMatchTheirDaysOnly() {
        listOf("undated", "2024", "2024-07", "2024-07-14").forEach { assertEquals(it, validPhotoScope(it)) }
        // Years need four digits, months and days two, and months run 1 to 12 only.
        listOf(null, "2024-13", "24", "2024-7-1", "someday").forEach { assertNull(validPhotoScope(it)) }
        val october = photo("a", "2023-10-05")
        assertTrue(photoInScope(october, "2023", utc))
        assertTrue(photoInScope(october, "2023-10", utc))
        // Scopes match whole date parts, so 2023-1 does not match October.
        assertFalse(photoInScope(october, "2023-1", utc))
        assertFalse(photoInScope(october, "undated", utc))
        assertTrue(photoInScope(photo("b", null), "undated", utc))
        // A null scope takes every photo, dated or not.
        assertTrue(photoInScope(photo("b", null), null, utc))
    }

    @Test
    fun periodLabelsFollowTheKeysShape() {
        assertEquals("2024", photoPeriodLabel("2024", Locale.US, utc))
        assertEquals("July 2024", photoPeriodLabel("2024-07", Locale.US, utc))
        assertTrue(photoPeriodLabel("2024-07-14", Locale.US, utc).contains("Jul 14"))
        assertEquals("Date unavailable", photoPeriodLabel("undated", Locale.US, utc))
    }

    @Test
    fun albumsGroupByFolderInTheOrderOfTheirFirstPhoto() {
        val albums = localAlbums(listOf(photo("a", null, "x"), photo("b", null, "y"), photo("c", null, "x")))
        assertEquals(listOf("x", "y"), albums.map { it.id })
        // Albums follow the first photo of each id; later photos join that album.
        assertEquals(listOf("a", "c"), albums[0].photos.map { it.name })
    }

    @Test
    fun geometryFitsClampsAndCentresATap() {
        val geometry = PhotoGeometry(IntSize(4000, 3000), IntSize(1000, 1000))
        // The image fits the view at 0.25 (1000 / 4000), so 4 shows it at full resolution.
        assertEquals(4f, geometry.nativeScale, 0.001f)
        // At scale 1 the fitted 1000 × 750 image fits inside the view, so any offset clamps to
        // zero.
        assertEquals(Offset.Zero, geometry.clamp(Offset(300f, 300f), 1f))
        // At scale 2 it is 2000 × 1500, overflowing by 500 on each side horizontally and 250
        // vertically.
        assertEquals(Offset(500f, 250f), geometry.clamp(Offset(900f, 900f), 2f))
        // The tap at the vertical centre gives y 0, and x ends at the -500 limit.
        assertEquals(Offset(-500f, 0f), geometry.at(Offset(900f, 500f), 2f))
        // A zero-size image falls back to scale 1.
        assertEquals(1f, PhotoGeometry(IntSize.Zero, IntSize(1000, 1000)).nativeScale)
    }

    @Test
    fun pinchZoomStaysWithinItsBoundsAndReportsZoom() {
        val geometry = PhotoGeometry(IntSize(4000, 3000), IntSize(1000, 1000))
        var scale = 0f
        var offset = Offset.Unspecified
        var zoomed: Boolean? = null
        fun step(from: Float, zoom: Float, pan: Offset = Offset.Zero) =
            transformPhoto(geometry, { zoomed = it }, from, Offset.Zero, zoom, pan, { scale = it }, { offset = it })
        // Zooming out below 1 clamps to 1 and reports not zoomed.
        step(1f, 0.5f)
        assertEquals(1f, scale)
        assertEquals(false, zoomed)
        // 3 × 10 clamps to the native 4, where the 4000-wide image overflows by 1500 per side, so
        // the pan of 5000 stops at 1500.
        step(3f, 10f, Offset(5000f, 0f))
        assertEquals(4f, scale)
        assertEquals(Offset(1500f, 0f), offset)
        assertEquals(true, zoomed)
        assertEquals(8f, PhotoGeometry(IntSize(8000, 6000), IntSize(1000, 1000)).nativeScale, 0.001f)
        // An 8000 × 6000 image allows zoom up to 8.
        transformPhoto(PhotoGeometry(IntSize(8000, 6000), IntSize(1000, 1000)), {}, 1f, Offset.Zero, 20f, Offset.Zero, { scale = it }, {})
        assertEquals(8f, scale)
    }

    @Test
    fun durationsShowMinutesAndSeconds() {
        assertEquals("1:15", duration(75_000))
        // Negative durations show as 0:00.
        assertEquals("0:00", duration(-5_000))
        // Minutes do not roll into hours: 3,725 seconds are 62 minutes 5 seconds.
        assertEquals("62:05", duration(3_725_000))
    }
}
