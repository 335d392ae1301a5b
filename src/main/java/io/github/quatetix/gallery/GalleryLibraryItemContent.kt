/*
 * Draws the grid cell at an index as a photo tile for the photo at that position in items.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

private class GalleryLibraryItemContent(
    private val items: List<Photo>,
    private val model: GalleryModel,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must lie within items, otherwise the lookup throws.
        GalleryPhotoTile(model, items[index])
    }
}
