package io.github.quatetix.gallery

import kotlin.jvm.functions.Function1

/**
 * Key function that ignores its argument, so every item gets a null key.
 */
internal object GalleryLibraryNullKey : Function1<Any?, Void?> {
    override fun invoke(p1: Any?): Void? = null
}
