/*
 * Starts background loads of the still photos on either side of the settled pager page.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

internal fun CoroutineScope.preloadNeighbours(pager: PagerState, rows: List<Photo>, model: GalleryModel) {
    // At page 0 the previous index is -1, and getOrNull returns null for it and for any index past
    // the end, so that side is skipped.
    listOf(pager.settledPage - 1, pager.settledPage + 1).forEach {
        rows.getOrNull(it)?.let { photo ->
            if (!photo.video) launch {
                // Preloading is best effort: failures are ignored, cancellation still propagates
                try {
                    // The request is made at an edge of 2048.
                    model.images.load(photo, 2048)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
        }
    }
}
