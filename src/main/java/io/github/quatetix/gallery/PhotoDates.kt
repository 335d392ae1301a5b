package io.github.quatetix.gallery

import java.time.Instant
import java.time.LocalDate
import java.time.Year
import java.time.YearMonth
import java.time.ZoneId

const val UNDATED_PHOTOS = "undated"

fun photoDay(photo: Photo, zone: ZoneId): LocalDate? {
    // Zero or negative timestamps count as undated rather than as 1970 or earlier.
    if (photo.date <= 0L) return null
    return runCatching {
        Instant.ofEpochMilli(photo.date).atZone(zone).toLocalDate()
    }.getOrNull()
}

/**
 * Accepts "undated", a year, a year-month or a full date; anything else, including null, yields
 * null.
 */
fun validPhotoScope(value: String?): String? = value?.takeIf { scope ->
    scope == UNDATED_PHOTOS || runCatching {
        when (scope.length) {
            4 -> Year.parse(scope)
            7 -> YearMonth.parse(scope)
            10 -> LocalDate.parse(scope)
            else -> error("Invalid date scope")
        }
    }.isSuccess
}

fun photoInScope(photo: Photo, scope: String?, zone: ZoneId): Boolean {
    if (scope == null) return true
    val day = photoDay(photo, zone)?.toString()
    // The trailing dash stops "2023-1" from matching "2023-10-05"; a year matches its months and
    // days.
    return if (scope == UNDATED_PHOTOS) day == null else day == scope || day?.startsWith("$scope-") == true
}

fun photoPeriods(
    photos: List<Photo>,
    grouping: PhotoGrouping,
    zone: ZoneId,
    oldest: Boolean,
): List<PhotoPeriod> {
    val grouped = linkedMapOf<String, MutableList<Photo>>()
    photos.forEach { photo ->
        val day = photoDay(photo, zone)
        val key = when (grouping) {
            PhotoGrouping.YEARS -> day?.let { Year.from(it).toString() } ?: UNDATED_PHOTOS
            PhotoGrouping.MONTHS -> day?.let { YearMonth.from(it).toString() } ?: UNDATED_PHOTOS
            PhotoGrouping.DAYS,
            PhotoGrouping.ALL,
            -> day?.toString() ?: UNDATED_PHOTOS
        }
        grouped.getOrPut(key) { mutableListOf() }.add(photo)
    }
    // ISO keys of equal length sort chronologically as plain strings.
    val dated = grouped.keys.filter { it != UNDATED_PHOTOS }.sorted().let { if (oldest) it else it.reversed() }
    // Undated photos always come last, whichever direction the dated periods run.
    val keys = dated + listOfNotNull(UNDATED_PHOTOS.takeIf { it in grouped.keys })
    return keys.map { key -> PhotoPeriod(key, grouped.getValue(key)) }
}
