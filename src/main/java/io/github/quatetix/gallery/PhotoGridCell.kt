/*
 * Grid cell for photos: it looks up the photo at the given index and renders it as a
 * GalleryPhotoTile with the model.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

class PhotoGridCell(
	private val items: List<Photo>,
	private val model: GalleryModel,
) {
	@Composable
	operator fun LazyGridItemScope.invoke(index: Int) {
		val photo = items[index]
		GalleryPhotoTile(
			photo = photo,
			model = model,
		)
	}
}
