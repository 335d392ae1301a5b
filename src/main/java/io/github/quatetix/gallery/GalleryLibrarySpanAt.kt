/*
 * Adapts a per-photo span function into an index-based one: it finds the photo in items and calls
 * span with the grid's span scope.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GalleryLibrarySpanAt(
    private val span: LazyGridItemSpanScope.(Photo) -> GridItemSpan,
    private val items: List<Photo>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
