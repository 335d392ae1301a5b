/*
 * Turns a grid index into the key of the photo there.
 */
package io.github.quatetix.gallery

private class GalleryLibraryKeyAt(private val key: (Photo) -> Any, private val items: List<Photo>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
