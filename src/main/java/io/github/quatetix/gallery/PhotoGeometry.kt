package io.github.quatetix.gallery

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

class PhotoGeometry(
    val source: IntSize,
    val viewport: IntSize,
) {
    private val fit = if (
        source.width > 0 &&
        source.height > 0 &&
        viewport.width > 0 &&
        viewport.height > 0
    ) {
        // Fit-inside scale, e.g. a 4000x3000 photo in a 1000x1000 viewport gives 0.25.
        minOf(
            viewport.width / source.width.toFloat(),
            viewport.height / source.height.toFloat(),
        )
    } else {
        1f
    }
    /**
     * Zoom at which one source pixel fills one viewport pixel, 4 in that example.
     */
    val nativeScale = 1f / fit

    fun clamp(offset: Offset, scale: Float): Offset {
        // Half the overflow beyond the viewport; zero when the scaled image fits, which pins it
        // centred.
        val maxX = max(0f, (source.width * fit * scale - viewport.width) / 2f)
        val maxY = max(0f, (source.height * fit * scale - viewport.height) / 2f)
        return Offset(offset.x.coerceIn(-maxX, maxX), offset.y.coerceIn(-maxY, maxY))
    }

    // Offset that moves the tapped point to the viewport centre at the given scale.
    fun at(tap: Offset, scale: Float): Offset {
        val center = Offset(viewport.width / 2f, viewport.height / 2f)
        return clamp((center - tap) * scale, scale)
    }
}
