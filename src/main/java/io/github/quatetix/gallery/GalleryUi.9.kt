package io.github.quatetix.gallery

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.abs

@Composable
private fun PhotoPage(
    model: GalleryModel,
    photo: Photo,
    active: Boolean,
    onToggleControls: () -> Unit,
    onZoom: (Boolean) -> Unit,
) {
    val toggleControls = rememberUpdatedState(onToggleControls)
    // Zoom and pan reset whenever the image key changes.
    var scale by remember(photo.imageKey) { mutableFloatStateOf(1f) }
    var offset by remember(photo.imageKey) { mutableStateOf(Offset.Zero) }
    // Not keyed on the image. The slot size does not change when the photo does.
    var boxSize by remember { mutableStateOf(IntSize.Zero) }
    var sourceSize by remember(photo.imageKey) { mutableStateOf(model.images.sourceSize(photo)) }
    // A known source size always wins over the photo's recorded width and height.
    val photoSize = sourceSize?.let { IntSize(it.width, it.height) }
    // Until the source size is known, the photo's own dimensions stand in for it.
        ?: IntSize(photo.width, photo.height)
    val currentGeometry = PhotoGeometry(photoSize, boxSize)
    // The pointer handler is keyed only on imageKey, active and video. Reading geometry through
    // this state gives it the latest box and photo sizes without restarting the gesture loop.
    val geometry by rememberUpdatedState(currentGeometry)
    // A small tolerance keeps float drift from counting as zoom. For example, 1.005 still reads as
    // unzoomed.
    val isZoomed = abs(scale - 1f) > 0.01f
    var loadFailed by remember(photo.imageKey) { mutableStateOf(false) }
    // Whether the full video player has been started for this page.
    var fullVideo by remember(photo.id) { mutableStateOf(false) }
    // Zooming in past 1.05x asks for a larger decode.
    val loadSize = if (scale > 1.05f) 4096 else 2048
    // The frame on screen, seeded from the cache.
    var displayed by remember(photo.imageKey) { mutableStateOf(model.images.cached(photo, 2048)) }

    // Land on a clean fit view when the page stops being the current one.
    LaunchedEffect(active) {
        if (!active) {
            // Leaving the page also drops the video player, so coming back shows the thumbnail and
            // play button again.
            scale = 1f; offset = Offset.Zero; fullVideo = false
        } else {
            // On becoming active, report this page's own zoom state so the host does not keep the
            // previous page's value.
            onZoom(isZoomed)
        }
    }

    // Show an already-decoded frame at once, then load the full image for the active page only.
    // Pages that were only swiped past are never decoded.
    LaunchedEffect(photo.imageKey, loadSize, active, model.revision) {
        // Prefer a cached frame at the requested size, then one at 2048. If neither exists, keep
        // the current frame so a zoom-driven reload never blanks the image.
        displayed = model.images.cached(photo, loadSize) ?: model.images.cached(photo, 2048)
            ?: displayed
        sourceSize = model.images.sourceSize(photo)
        if (active && !photo.video) {
            try {
                // Only the active page decodes. Crossing 1.05x turns loadSize from 2048 into 4096,
                // which restarts this effect and loads the larger decode.
                displayed = model.images.load(photo, loadSize)
                // The load may have learned the source size, so it is read again here.
                sourceSize = model.images.sourceSize(photo)
                loadFailed = false
            } catch (error: Exception) {
                // Cancellation has to escape the catch. Otherwise leaving the page or changing a
                // key would end the effect by showing the failure message.
                if (error is CancellationException) throw error
                loadFailed = true
            }
        }
    }

    // Pinch and pan gestures update scale and offset and report zoom changes.
    val transformableState = rememberTransformableState { zoomChange, panChange, _ ->
        transformPhoto(
            geometry = currentGeometry,
            onZoom = onZoom,
            scale = scale,
            offset = offset,
            zoomChange = zoomChange,
            panChange = panChange,
            onScale = { scale = it },
            onOffset = { offset = it },
        )
    }
    Box(
        // Clip the photo to its own page: when a neighbour peeks in, it paints inside its slot
        // rather than over this one.
        Modifier
            .fillMaxSize()
            .clipToBounds()
            .onSizeChanged { boxSize = it }
            .transformable(
                state = transformableState,
                enabled = active && !photo.video,
                canPan = { scale > 1f },
            )
            .pointerInput(
                photo.imageKey,
                active,
                photo.video,
            ) {
                handlePhotoPointer(
                    active = active,
                    photo = photo,
                    onZoom = onZoom,
                    scale = scale,
                    offset = offset,
                    sourceSize = sourceSize,
                    geometry = geometry,
                    onToggle = toggleControls.value,
                    onScale = { scale = it },
                    onOffset = { offset = it },
                    onSourceSize = { sourceSize = it },
                )
            }
            .then(
                if (active) {
                    // Only the active page carries the test tag, so exactly one page matches it.
                    Modifier
                        .testTag("gallery-photo-page")
                        .semantics {
                            photoSemantics(
                                isZoomed = isZoomed,
                                geometry = currentGeometry,
                                toggleState = toggleControls,
                                scale = scale,
                            )
                        }
                } else {
                    // Inactive pages expose no semantics, so accessibility only reaches the
                    // current page.
                    Modifier.clearAndSetSemantics {}
                },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // A video becomes a player only once play is pressed.
        if (photo.video && fullVideo && active) {
            GalleryVideo(photo)
        } else {
            // The thumbnail stands in until a full frame is available; videos always show it.
            if (photo.video || displayed == null) {
                // Drawn beneath the full frame so the page is never empty while it loads.
                Thumbnail(model = model, photo = photo, modifier = Modifier.fillMaxSize(), scale = ContentScale.Fit)
            }
            // Videos never show a decoded frame, even if one is cached.
            displayed?.takeUnless { photo.video }?.let { frame ->
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = photo.name,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                            translationX = offset.x
                            translationY = offset.y
                        },
                    contentScale = ContentScale.Fit,
                )
            }
            // The play affordance sits over the opening frame, not instead of one.
            if (photo.video) {
                FilledTonalButton(
                    onClick = { fullVideo = true },
                    modifier = Modifier.testTag("gallery-play-video"),
                ) {}
            } else if (loadFailed) {
                Text(
                    "Full image unavailable. Check photo access or try again.",
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(24.dp),
                    color = Color.White,
                )
            } else if (active && displayed == null) CircularProgressIndicator(Modifier.size(28.dp))
        }
    }
}
