package io.github.quatetix.gallery

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

@Composable
fun Thumbnail(
    model: GalleryModel,
    photo: Photo,
    modifier: Modifier = Modifier,
    scale: ContentScale = ContentScale.Crop,
) {
    BoxWithConstraints(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        val density = LocalDensity.current
        val widthPx = with(density) { maxWidth.toPx() }
        // Box width rounded up to the next size step, clamped to the allowed thumbnail range.
        val step = (widthPx / THUMBNAIL_SIZE_STEP).toInt() + 1
        val maxImageSize = (step * THUMBNAIL_SIZE_STEP)
            .coerceIn(MIN_THUMBNAIL_SIZE, MAX_THUMBNAIL_SIZE)
        val imageKey = photo.imageKey
        val revision = model.revision
        // This resets to false whenever the photo key or the model revision changes, so an old
        // failure is not shown over a new load.
        var unavailable by remember(imageKey, revision) { mutableStateOf(false) }
        val cached = model.images.cached(photo, maxImageSize)
        // The cached bitmap is only the initial value. A null load never overwrites it, so a
        // bitmap already shown stays and only the label is added.
        val bitmap by produceState(cached, imageKey, maxImageSize, revision) {
            val loaded = model.loadThumbnail(photo, maxImageSize)
            if (loaded != null) value = loaded
            unavailable = loaded == null
        }
        if (bitmap != null) {
            Image(
                bitmap = bitmap!!.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = scale,
            )
        } else {
            PhotoGlyph(
                mime = null,
                modifier = Modifier.size(32.dp),
            )
        }
        if (unavailable) {
            Text(
                text = "Unavailable",
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(8.dp),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        if (photo.video) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(6.dp),
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.background.copy(alpha = 0.85f),
            ) {
                Text(
                    text = "▶ ${duration(photo.duration)}",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
                    fontSize = 11.sp,
                )
            }
        }
    }
}

private const val THUMBNAIL_SIZE_STEP = 64

private const val MIN_THUMBNAIL_SIZE = THUMBNAIL_SIZE_STEP * 3

private const val MAX_THUMBNAIL_SIZE = THUMBNAIL_SIZE_STEP * 8

fun galleryItemCount(count: Int): String =
    if (count == 1) "1 item" else "$count items"

/**
 * The value is in milliseconds and negative values show as 0:00. Minutes do not roll into hours,
 * so 3_725_000 gives "62:05".
 */
fun duration(value: Long) =
    (value / 1_000).coerceAtLeast(0).let { seconds -> "%d:%02d".format(Locale.ROOT, seconds / 60, seconds % 60) }
