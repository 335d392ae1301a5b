package io.github.quatetix.gallery

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Grid content for the photo library: either day sections with a full-width
// heading followed by their photos, or one flat list of photos.
internal fun LazyGridScope.galleryLibraryContent(
    showDateSections: Boolean,
    groupedPhotos: List<PhotoPeriod>?,
    photos: List<Photo>,
    model: GalleryModel,
) {
    if (showDateSections) {
        // A null groupedPhotos yields an empty grid here even when photos is not empty; the flat
        // list is used only when sections are off.
        groupedPhotos.orEmpty().forEach { period ->
            item(
                key = "day:${period.key}",
                span = { GridItemSpan(maxLineSpan) },
            ) {
                GalleryDayHeading(model, period)
            }
            // Grid keys must be unique across all sections, so a photo id may appear in only one
            // period. The "day:" prefix keeps heading keys apart from photo keys. Each tile gets
            // only its own day's list, not the whole library.
            items(period.photos, key = { it.id }) { p -> GalleryPhotoItem(period.photos, model, p) }
        }
    } else {
        // Here each tile gets the full photos list.
        items(photos, key = { it.id }) { p -> GalleryPhotoItem(photos, model, p) }
    }
}

// Placeholder centred in the parent box when the library has nothing to show.
@Composable
private fun BoxScope.EmptyLibrary(text: String) {
    val colorScheme = MaterialTheme.colorScheme
    Column(
        modifier = Modifier.align(Alignment.Center).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Surface(
            shape = RoundedCornerShape(24.dp),
            color = colorScheme.surfaceVariant,
        ) {
            // The icon is decorative and has no content description; the heading text below
            // carries the meaning.
            Icon(
                imageVector = Icons.Rounded.PhotoLibrary,
                contentDescription = null,
                modifier = Modifier.padding(24.dp).size(48.dp),
            )
        }
        Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(
            "Your library will appear here when photos are available in this view.",
            style = MaterialTheme.typography.bodySmall,
            color = colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}
