/*
 * A key function that ignores its argument and always returns null.
 */
package io.github.quatetix.gallery

internal object GalleryLibraryNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
