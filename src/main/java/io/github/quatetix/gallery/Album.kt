package io.github.quatetix.gallery

/**
 * Equality compares the photo list, not just the id.
 */
data class Album(val id: String, val name: String, val photos: List<Photo>)
