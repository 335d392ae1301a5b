package io.github.quatetix.gallery

/**
 * Key is a year, month, day or "undated", matching the scopes photoInScope accepts.
 */
data class PhotoPeriod(
    val key: String,
    val photos: List<Photo>,
)
