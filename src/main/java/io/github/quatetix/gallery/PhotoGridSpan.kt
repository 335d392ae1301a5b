/*
 * Adapts a per-photo span lambda to the grid's index-based span callback, passing the span scope
 * through and looking up the photo by index.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PhotoGridSpan(
	private val span: LazyGridItemSpanScope.(Photo) -> GridItemSpan,
	private val items: List<Photo>,
): (LazyGridItemSpanScope, Int) -> GridItemSpan {
	override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(
		/* scope = */ scope,
		/* photo = */ items[index],
	)
}
