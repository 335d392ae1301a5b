package io.github.quatetix.gallery

import kotlin.jvm.functions.Function1

/**
 * Maps a grid index to the content type of the photo there; null is allowed.
 */
private class GalleryLibraryContentTypeAt(
    private val contentType: (Photo) -> Any?,
    private val items: List<Photo>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
