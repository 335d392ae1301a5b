/*
 * Cleans up after a video effect: on disposal it stops observing the lifecycle, then stops
 * playback on the player held in state, if there is one.
 */
package io.github.quatetix.gallery

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class GalleryVideoDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val player: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        // When player holds null, only the observer removal above takes effect.
        player.value?.stopPlayback()
    }
}
