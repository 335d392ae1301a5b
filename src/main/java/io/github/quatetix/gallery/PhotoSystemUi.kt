/*
 * Shows or hides the system bars in a photo viewer to match whether its controls are visible, and
 * picks light or dark bar icons. The composable finds the hosting Activity and gets an insets
 * controller for its window. It applies the wanted state after every composition and again on each
 * ON_RESUME event. When the effect leaves composition, it shows the bars and restores the behavior
 * and icon appearance it captured when it started.
 */
package io.github.quatetix.gallery

import android.app.Activity
import android.content.ContextWrapper
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
internal fun PhotoViewerSystemBars(controlsVisible: Boolean) {
    val view = LocalView.current
    // Follows the ContextWrapper chain from the view's context to the first Activity; if there is
    // none, the composable returns without touching any bars.
    val activity =
        generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .firstOrNull() ?: return
    val window = activity.window
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val systemBars = remember(window, view) { WindowCompat.getInsetsController(window, view) }
    // Held as State so the long-lived resume observer always reads the latest values without
    // restarting the effect.
    val currentControlsVisible = rememberUpdatedState(controlsVisible)
    // Icons are light only while the controls are visible and the system is in light theme; for
    // example, hidden controls in light theme give false.
    val light = controlsVisible && !isSystemInDarkTheme()
    val currentLight = rememberUpdatedState(light)

    DisposableEffect(systemBars, lifecycle) {
        // These values are read once per effect start, before any change, so onDispose can put
        // back exactly what was there.
        val originalBehavior = systemBars.systemBarsBehavior
        val originalStatusLight = systemBars.isAppearanceLightStatusBars
        val originalNavigationLight = systemBars.isAppearanceLightNavigationBars
        val observer =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    // Reapplies the current state each time the lifecycle resumes.
                    systemBars.applyControllerState(currentLight, currentControlsVisible)
                }
            }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // The bars are shown before the old behavior is restored, so leaving the viewer never
            // leaves them hidden.
            systemBars.show(WindowInsetsCompat.Type.systemBars())
            systemBars.systemBarsBehavior = originalBehavior
            systemBars.isAppearanceLightStatusBars = originalStatusLight
            systemBars.isAppearanceLightNavigationBars = originalNavigationLight
        }
    }

    // Runs after every successful composition, so a change to controlsVisible or to the system
    // theme is applied right away.
    SideEffect {
        systemBars.applyControllerState(currentLight, currentControlsVisible)
    }
}

/**
 * Sets swipe-to-reveal behavior and the same icon appearance on both bars, then shows or hides
 * them based on the visibility state.
 */
private fun WindowInsetsControllerCompat.applyControllerState(
    currentLight: State<Boolean>,
    currentControlsVisible: State<Boolean>,
) {
    systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    isAppearanceLightStatusBars = currentLight.value
    isAppearanceLightNavigationBars = currentLight.value
    if (currentControlsVisible.value) {
        show(WindowInsetsCompat.Type.systemBars())
    } else {
        hide(WindowInsetsCompat.Type.systemBars())
    }
}
