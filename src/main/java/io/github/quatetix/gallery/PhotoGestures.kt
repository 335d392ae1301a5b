package io.github.quatetix.gallery

import android.util.Size
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.stateDescription
import kotlin.math.abs
import kotlin.math.roundToInt

internal class PhotoGestures(
    private val active: Boolean,
    private val photo: Photo,
    private val onZoom: (Boolean) -> Unit,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val sourceSize: MutableState<Size?>,
    private val currentGeometry: State<PhotoGeometry>,
    private val toggleControls: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Double-tap zoom only applies to still photos; videos and inactive pages get plain taps
        // or none.
        if (active && !photo.video) {
            detectTapGestures(
                onDoubleTap = { position ->
                    if (abs(scale.floatValue - 1f) > 0.01f) {
                        scale.floatValue = 1f
                        offset.value = Offset.Zero
                    } else if (sourceSize.value != null) {
                        // A picture smaller than the viewport is past its native size at fit, so it
                        // stays fitted rather than shrinking below the fit view.
                        scale.floatValue = currentGeometry.value.nativeScale.coerceAtLeast(1f)
                        // Uses the scale just set, so the offset matches the native zoom level.
                        offset.value = currentGeometry.value.at(position, scale.floatValue)
                    }
                    onZoom(abs(scale.floatValue - 1f) > 0.01f)
                },
                onTap = { toggleControls.value.invoke() },
            )
        } else if (active) detectTapGestures(onTap = { toggleControls.value.invoke() })
    }
}

/**
 * Applies one pinch or pan step: the scale stays between the fit view and the larger of the
 * native scale and four times the fit, the offset follows the zoom about the centre and stays
 * within the geometry's bounds.
 */
internal fun transformPhoto(
    geometry: PhotoGeometry,
    onZoom: (Boolean) -> Unit,
    scale: Float,
    offset: Offset,
    zoomChange: Float,
    panChange: Offset,
    onScale: (Float) -> Unit,
    onOffset: (Offset) -> Unit,
) {
    val next = (scale * zoomChange).coerceIn(1f, maxOf(geometry.nativeScale, 4f))
    onScale(next)
    onOffset(geometry.clamp(offset * (next / scale) + panChange, next))
    onZoom(abs(next - 1f) > 0.01f)
}

/**
 * Tells accessibility how far the photo is zoomed and lets a click show or hide the controls.
 */
internal fun SemanticsPropertyReceiver.photoSemantics(
    isZoomed: Boolean,
    geometry: PhotoGeometry,
    toggleState: State<() -> Unit>,
    scale: Float,
) {
    stateDescription = if (isZoomed) {
        "Zoomed to ${(scale * 100 / geometry.nativeScale).roundToInt()}% of full size"
    } else {
        "Fit to screen"
    }
    onClick("Show or hide controls") {
        toggleState.value()
        true
    }
}
