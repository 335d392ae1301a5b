/*
 * Draws one album tile in a lazy grid, looking up the album by index in the list the cell was
 * built with. Clicking the tile runs an AlbumClickAction. That action is remembered per focus
 * manager, keyboard, model and album, so the same handler object is reused across recompositions
 * until one of those inputs changes. The tile shows the album's first photo as a thumbnail above
 * its name and item count, and is tagged "album:<id>" for tests.
 */
package io.github.quatetix.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AlbumGridCell(
	private val items: List<Album>,
	private val colors: ColorScheme,
	private val focus: FocusManager,
	private val keyboard: SoftwareKeyboardController?,
	private val model: GalleryModel,
) {
	@Composable
	operator fun LazyGridItemScope.invoke(index: Int) {
		val album = items[index]
		// Keyed on all four inputs, so a different album at this index gets a new handler instead
		// of a stale one.
		val click = remember(
			focus,
			keyboard,
			model,
			album,
		) { AlbumClickAction(focus, keyboard, model, album) }
		Column(
			modifier = Modifier
				.clip(RoundedCornerShape(20.dp))
				.background(colors.surface)
				.clickable(onClick = click)
				.testTag("album:${album.id}"),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			// An album's photos must not be empty, because first() throws on an empty list.
			Thumbnail(
				modifier = Modifier.fillMaxWidth().aspectRatio(1.1f),
				photo = album.photos.first(),
				model = model,
			)
			Column(
				modifier = Modifier.padding(12.dp),
				verticalArrangement = Arrangement.spacedBy(3.dp),
				horizontalAlignment = Alignment.Start,
			) {
				// Long names are cut to one line with an ellipsis.
				Text(
					text = album.name,
					fontSize = 16.sp,
					fontWeight = FontWeight.SemiBold,
					overflow = TextOverflow.Ellipsis,
					maxLines = 1,
				)
				Text(
					text = galleryItemCount(album.photos.size),
					color = colors.onSurfaceVariant,
					style = MaterialTheme.typography.bodySmall,
				)
			}
		}
	}
}
