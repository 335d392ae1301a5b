package io.github.quatetix.gallery

import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun Thumbnail(model: GalleryModel, photo: Photo, modifier: Modifier, scale: ContentScale? = null) {
    // Keyed on the photo id, so a tile reused for another photo starts from that photo's cache
    // entry, not the old bitmap.
    var bitmap by remember(photo.id) { mutableStateOf(ThumbCache.get(photo.id)) }
    // Restarts only when the id changes; a cache hit skips the decode entirely.
    LaunchedEffect(photo.id) {
        if (bitmap == null) {
            // Fall back to a fixed decode size when the photo's dimensions are unknown
            val w = if (photo.width > 0) photo.width else 480
            // A photo with width 0 and height 300 decodes at 480 x 300.
            val h = if (photo.height > 0) photo.height else 480
            bitmap = model.thumbnail(photo.id, w, h)
        }
    }
    // Re-reading the cache here lets a thumbnail cached after the remember block ran still show,
    // without waiting for this tile's own decode.
    val loaded = bitmap ?: ThumbCache.get(photo.id)
    // Nothing is drawn until a bitmap exists.
    loaded?.let { Image(it, photo.name, modifier, contentScale = scale ?: ContentScale.Fit) }
}

@Composable
private fun GalleryPhotoTile(model: GalleryModel, photo: Photo) {
    val scheme = MaterialTheme.colorScheme
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clip(RoundedCornerShape(10.dp))
            .combinedClickable(
                onLongClickLabel = "Select photo",
                onClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    if (model.selecting) model.select(photo) else model.open(photo)
                },
                onLongClick = {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                    model.select(photo)
                }
            )
            .testTag("photo:${photo.id}")
            .semantics(mergeDescendants = true) {
                contentDescription = photo.name
                // Selected state is exposed only in selection mode, so tiles outside it are not
                // announced as unselected.
                if (model.selecting) selected = photo.id in model.selection
            },
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn first so the selection badge and trash label stack on top of it.
        Thumbnail(model, photo, Modifier.fillMaxSize())
        if (model.selecting) {
            val chosen = photo.id in model.selection
            Surface(
                Modifier.align(Alignment.TopEnd).padding(8.dp).size(28.dp), CircleShape,
                color = if (chosen) scheme.primary else scheme.background.copy(alpha = 0.8f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (chosen) {
                        // No description of its own; the merged tile semantics already carry the
                        // name and selected state.
                        Icon(Icons.Default.Check, null, Modifier.size(19.dp), tint = scheme.onPrimary)
                    }
                }
            }
        }
        if (photo.trashed) {
            Surface(Modifier.align(Alignment.BottomCenter).fillMaxWidth(), color = scheme.background.copy(alpha = 0.9f)) {
                Text(recoveryLabel(photo), Modifier.padding(5.dp), fontSize = 10.sp, maxLines = 2)
            }
        }
    }
}
