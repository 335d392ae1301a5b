package io.github.quatetix.gallery

/**
 * Equality compares the photo list, not just the id.
 */
data class Album(val id: String, val name: String, val photos: List<Photo>)

/**
 * One album a folder, in the order of each folder's first photo; each album keeps its photos in
 * the order given.
 */
fun localAlbums(photos: List<Photo>): List<Album> =
    photos.groupBy(Photo::albumId).map { (id, items) -> Album(id, items.first().album, items) }
