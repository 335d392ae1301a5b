/*
 * Lists the device's images and videos from the media store, trashed rows included. read() lets
 * photoAccess choose the collections, runs query() on each with a cap of LIMIT + 1 rows, merges
 * the results newest first and cuts them to LIMIT. The CancellationSignal goes to the resolver and
 * is checked again before each row. trashState() looks items up by the uri text that Photo.id
 * holds.
 */
package io.github.quatetix.gallery

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.provider.BaseColumns
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns

/** Reads the device's images and videos, trashed ones included, from the media store. */
internal class MediaLibrary(private val context: Context) {

    /**
     * Every image and video that the current access reaches, newest first, and whether the list
     * was capped at 100,000 items.
     */
    fun read(signal: CancellationSignal): Pair<List<Photo>, Boolean> {
        // Partial access queries both collections whatever the images and videos flags say.
        val access = photoAccess(context)
        // The merged list can hold up to 200,002 rows before the cut; the stable sort keeps images
        // ahead of videos when dates are equal.
        val rows = buildList {
            if (access.images || access.partial) {
                addAll(query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), false, signal))
            }
            if (access.videos || access.partial) {
                addAll(query(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), true, signal))
            }
        }.sortedByDescending(Photo::date)
        // Example: 60,000 images and 40,001 videos give 100,001 rows, so the oldest one is dropped
        // and the flag is true.
        return rows.take(LIMIT) to (rows.size > LIMIT)
    }

    /** Each id's trashed state; ids that the media store no longer has are left out. */
    fun trashState(ids: List<String>): Map<String, Boolean> = ids.mapNotNull { id ->
        context.contentResolver.query(Uri.parse(id), arrayOf(MediaColumns.IS_TRASHED), includeTrashed(), null)?.use {
            // A null or empty cursor drops the id from the map.
            if (it.moveToFirst()) id to (it.getInt(0) == 1) else null
        }
    }.toMap()

    private fun includeTrashed() = Bundle().apply {
        putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE)
    }

    private fun query(collection: Uri, video: Boolean, signal: CancellationSignal): List<Photo> {
        val args = includeTrashed().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaColumns.DATE_TAKEN} DESC, ${MediaColumns.DATE_MODIFIED} DESC")
            // One row past LIMIT lets read() tell when a collection had more than LIMIT rows.
            putInt(ContentResolver.QUERY_ARG_LIMIT, LIMIT + 1)
        }
        val photos = mutableListOf<Photo>()
        context.contentResolver.query(collection, PROJECTION, args, signal)?.use { cursor ->
            val column = PROJECTION.map(cursor::getColumnIndexOrThrow)
            while (cursor.moveToNext()) {
                signal.throwIfCanceled()
                val taken = cursor.getLong(column[4])
                val path = cursor.getString(column[12]).orEmpty()
                // DATE_TAKEN is in milliseconds but DATE_MODIFIED and DATE_EXPIRES are in seconds.
                // Example: taken 0 and modified 1,700,000,000 give date 1,700,000,000,000 and the
                // label "Modified". A null bucket name becomes the path without its trailing
                // slash, or "Internal storage" when the path is empty.
                photos += Photo(
                    ContentUris.withAppendedId(collection, cursor.getLong(column[0])),
                    cursor.getString(column[1]) ?: "Untitled",
                    cursor.getString(column[2]).orEmpty(),
                    cursor.getString(column[3]) ?: path.trimEnd('/').ifEmpty { "Internal storage" },
                    if (taken > 0) taken else cursor.getLong(column[5]) * 1000,
                    cursor.getLong(column[6]),
                    cursor.getInt(column[7]),
                    cursor.getInt(column[8]),
                    video,
                    trashed = cursor.getInt(column[9]) == 1,
                    expires = cursor.getLong(column[10]) * 1000,
                    duration = cursor.getLong(column[11]),
                    relativePath = path,
                    dateLabel = if (taken > 0) "Taken" else "Modified",
                )
            }
        }
        return photos
    }

    private companion object {
        const val LIMIT = 100_000
        /**
         * query() reads columns by position, so this order must stay in step with its column[n]
         * indices.
         */
        val PROJECTION = arrayOf(
            BaseColumns._ID,
            MediaColumns.DISPLAY_NAME,
            MediaColumns.BUCKET_ID,
            MediaColumns.BUCKET_DISPLAY_NAME,
            MediaColumns.DATE_TAKEN,
            MediaColumns.DATE_MODIFIED,
            MediaColumns.SIZE,
            MediaColumns.WIDTH,
            MediaColumns.HEIGHT,
            MediaColumns.IS_TRASHED,
            MediaColumns.DATE_EXPIRES,
            MediaColumns.DURATION,
            MediaColumns.RELATIVE_PATH,
        )
    }
}
