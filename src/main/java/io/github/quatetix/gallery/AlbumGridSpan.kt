/*
 * Adapts a per-album span lambda to the grid's index-based span callback, passing the span scope
 * through and looking up the album by index.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class AlbumGridSpan(
	private val span: LazyGridItemSpanScope.(Album) -> GridItemSpan,
	private val items: List<Album>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(
		/* scope = */ scope,
		/* album = */ items[index],
	)
}
