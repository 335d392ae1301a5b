package io.github.quatetix.gallery

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

// Plays a video item with the platform VideoView; playback pauses when the lifecycle stops.
@Composable
private fun GalleryVideo(photo: Photo) {
    // Keyed on the photo id, so a different item starts with fresh view, error and start state.
    val videoView = remember(photo.id) { mutableStateOf<VideoView?>(null) }
    val failed = remember(photo.id) { mutableStateOf(false) }
    val started = remember(photo.id) { mutableStateOf(false) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(photo.id, lifecycle) {
        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) videoView.value?.pause()
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Stop and suspend free the player when the item changes, the lifecycle owner changes,
            // or the composable leaves.
            videoView.value?.also { view -> view.stopPlayback(); view.suspend() }
            videoView.value = null
        }
    }
    if (failed.value) {
        Text(
            "This video could not be played. Its format may not be supported or photo access may have changed.",
            modifier = Modifier
                .padding(24.dp)
                .testTag("gallery-video-error"),
        )
    } else {
        AndroidView(
            factory = { context ->
                VideoView(context).also { view ->
                    videoView.value = view
                    view.setMediaController(MediaController(context).apply { setAnchorView(view) })
                    view.setOnPreparedListener {
                        started.value = true
                        // Playback starts only once the source is prepared.
                        view.start()
                    }
                    view.setOnErrorListener { _, _, _ ->
                        failed.value = true
                        // Returning true marks the error as handled, so the player does not go on
                        // to call a completion listener.
                        true
                    }
                    // The URI is set last so the prepared and error listeners are already attached
                    // when preparation begins.
                    view.setVideoURI(photo.uri)
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .testTag(if (started.value) "gallery-video-playing" else "gallery-video-opening"),
        )
    }
}
