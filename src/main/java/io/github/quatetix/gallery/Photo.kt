package io.github.quatetix.gallery

import android.net.Uri

/**
 * One image or video of the media store. Dates are epoch milliseconds, 0 when unknown; dateLabel
 * says whether date is when the item was taken or last modified.
 */
data class Photo(
    val uri: Uri,
    val name: String,
    val albumId: String,
    val album: String,
    val date: Long,
    val size: Long,
    val width: Int,
    val height: Int,
    val video: Boolean,
    val trashed: Boolean = false,
    val expires: Long = 0,
    val duration: Long = 0,
    val relativePath: String = "",
    val dateLabel: String = "Taken",
) {
    /** The uri as text: change() parses ids back into uris. */
    val id: String get() = uri.toString()

    /** Changes when the file does, so cached images of an older version are not shown. */
    val imageKey: String get() = "$id:$size:$date:${width}x$height"
}
