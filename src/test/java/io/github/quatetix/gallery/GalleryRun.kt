/*
 * Base for the screen and model tests: Robolectric runs MainActivity with native graphics so
 * Compose draws, and each test gets a fresh media store before it starts. Tests fill the store,
 * keep its items by name in uris, launch through an ActivityController, then find nodes by tag or
 * text, polling for up to 10 seconds. ask(), answerPermissions() and returnAfterDeath() play the
 * system dialogs and process death.
 */
package io.github.quatetix.gallery

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Runs MainActivity against the stand-in media store; a test plays the user. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class GalleryRun {
    /**
     * An empty rule, because the activity comes from the controller; the rule only waits on and
     * queries Compose.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var store: StandInMediaStore
    lateinit var controller: ActivityController<MainActivity>
    val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Item names mapped to their media-store uris, as photo() needs.
     */
    val uris = mutableMapOf<String, Uri>()

    @Before
    fun installStore() {
        store = StandInMediaStore.install()
    }

    /** Destroys the activity, so the model closes its image loaders before the next test. */
    @After
    fun close() {
        // Tests that never launch leave the controller unset.
        if (::controller.isInitialized) controller.pause().stop().destroy()
    }

    /**
     * Noon local time, so adding an hour, as Clip does, stays on the same day.
     */
    fun at(year: Int, month: Int, day: Int) =
        LocalDateTime.of(year, month, day, 12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

    /** Four visible items in two albums, one app asset and one trashed photo. */
    fun seed() {
        uris["Beach.png"] = store.add("Beach.png", "DCIM/Camera/", at(2024, 7, 14), Color.BLUE)
        uris["Clip.mp4"] = store.add("Clip.mp4", "DCIM/Camera/", at(2024, 7, 14) + 3_600_000, Color.RED, video = true, duration = 75_000)
        uris["Harbour.png"] = store.add("Harbour.png", "DCIM/Camera/", at(2023, 5, 2), Color.GREEN)
        uris["Receipt.png"] = store.add("Receipt.png", "Pictures/Screenshots/", at(2023, 5, 20), Color.YELLOW)
        // cache.png sits in a .thumbnails folder, which appAssetFolder treats as an app asset.
        uris["cache.png"] = store.add("cache.png", "Pictures/.thumbnails/", at(2022, 1, 1), Color.GRAY)
        uris["Blurry.png"] = store.add("Blurry.png", "DCIM/Camera/", at(2021, 3, 3), Color.MAGENTA, trashed = true)
    }

    /**
     * Pass fewer permissions, such as only the user-selected one, to get partial access.
     */
    fun grant(vararg permissions: String = photoPermissions()) = shadowOf(app).grantPermissions(*permissions)

    fun launch(intent: Intent = Intent(app, MainActivity::class.java), state: Bundle? = null): MainActivity {
        // setup(state) runs the same lifecycle with a saved bundle, as a recreated activity gets.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).let { if (state == null) it.setup() else it.setup(state) }
        return activity()
    }

    fun activity(): MainActivity = controller.get()

    /** The process dies with the activity in the background and the user comes back to it. */
    fun returnAfterDeath(): MainActivity {
        val state = Bundle()
        // The state is saved before destroy, and the new controller from launch replaces the old
        // one.
        controller.pause().saveInstanceState(state).stop().destroy()
        compose.waitForIdle()
        return launch(state = state)
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    fun tag(tag: String): SemanticsNodeInteraction {
        // Waits for any node with the tag; the unmerged tree keeps tags inside merged parents
        // reachable.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag, useUnmergedTree = true)
    }

    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(text, substring)
    }

    /**
     * Times out with an exception if the text is still there after 10 seconds.
     */
    fun gone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    /** Clicks the tagged action and waits until the system's confirmation is on screen. */
    fun ask(action: String) {
        // Kept so that a new request can be spotted by identity once the click has launched one.
        val before = shadowOf(activity()).lastIntentSenderRequest
        tag(action).performClick()
        // Idling inside the poll runs the click's posted work; the store must report exactly one
        // waiting request.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); store.waiting == 1 && shadowOf(activity()).lastIntentSenderRequest !== before }
    }

    fun photo(name: String) = tag("photo:${uris.getValue(name)}")

    /**
     * Returns the activity's existing model, not a new one.
     */
    fun model(activity: MainActivity = activity()) = ViewModelProvider(activity)[GalleryModel::class.java]

    /** Lets the main looper's clock run, so delayed work such as the observer's debounce happens. */
    fun advance(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        compose.waitForIdle()
    }

    /** Answers the permission request that the activity made last, as the user would. */
    fun answerPermissions(activity: MainActivity, vararg granted: String) {
        val request = shadowOf(activity).lastRequestedPermission
        grant(*granted)
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED; the grant comes first so that
        // checks made during the callback see it.
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (request.requestedPermissions[it] in granted) 0 else -1 },
        )
    }
}

/**
 * hasContentDescription matches the whole label by default.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.onNodeWithContentDescriptionExact(label: String) =
    onNode(androidx.compose.ui.test.hasContentDescription(label))

/** The album id that the stand-in gives a folder. */
fun bucket(path: String) = path.trimEnd('/').lowercase().hashCode().toString()
