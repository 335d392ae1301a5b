package io.github.quatetix.gallery

import android.util.Size
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs

private class PhotoGestures(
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
                        scale.floatValue = currentGeometry.value.nativeScale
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
