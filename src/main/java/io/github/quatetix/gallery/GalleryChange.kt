/*
 * Describes one trash or restore request, identified by a random token.
 */
package io.github.quatetix.gallery

data class GalleryChange(
    val token: String,
    val ids: List<String>,
    val trash: Boolean,
)
