/*
 * Produces a thumbnail bitmap for a photo by showing any cached copy first, then replacing it with
 * a fresh load.
 */
package io.github.quatetix.gallery

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import java.util.concurrent.CancellationException

private class ThumbnailBitmapProducer(
    private val model: GalleryModel,
    private val photo: Photo,
    private val edge: Int,
    private val failed: MutableState<Boolean>,
) : suspend (ProduceStateScope<Bitmap?>) -> Unit {
    override suspend fun invoke(scope: ProduceStateScope<Bitmap?>) {
        scope.value = model.images.cached(photo, edge)
        try {
            scope.value = model.images.load(photo, edge)
        } catch (e: Exception) {
            // Cancellation is rethrown so the producer stops; any other failure keeps the earlier
            // value and sets failed.
            if (e is CancellationException) throw e
            failed.value = true
        }
    }
}
