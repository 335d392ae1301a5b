/*
 * Maps a grid index to the content type of the photo at that position, using the supplied
 * function.
 */
package io.github.quatetix.gallery

private class GalleryLibraryContentTypeAt(
    private val contentType: (Photo) -> Any?,
    private val items: List<Photo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
