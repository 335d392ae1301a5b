package io.github.quatetix.gallery

import kotlin.jvm.functions.Function1

/**
 * Maps a grid index to the key of the photo at that index.
 */
private class GalleryLibraryKeyAt(private val key: (Photo) -> Any, private val items: List<Photo>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
