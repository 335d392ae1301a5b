/*
 * Connects GalleryModel to the system: media-change notifications, permission requests, delete or
 * restore confirmations, incoming view intents, sharing and wallpaper. A ContentObserver watches
 * the media provider only while some photo access is granted, and it schedules a delayed model
 * refresh on the main-looper handler. The observer is re-registered on resume and after permission
 * results, and it is dropped on stop along with any pending refresh.
 */
package io.github.quatetix.gallery

import android.content.ClipData
import android.content.Intent
import android.database.ContentObserver
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import io.github.quatetix.shared.wallpaper.photoWallpaperIntent

class MainActivity : ComponentActivity() {
    private val model: GalleryModel by viewModels()
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = Runnable { model.refresh() }
    private val observer = object : ContentObserver(handler) {
        override fun onChange(selfChange: Boolean) {
            // Debounce bursts of change notifications into a single refresh.
            handler.removeCallbacks(refresh)
            handler.postDelayed(refresh, 400)
        }
    }
    /**
     * The result map is ignored: access may have changed either way, so the observer is
     * re-registered and the list reloaded.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        observe(); model.refresh()
    }
    /**
     * The model only learns whether the user confirmed; any result code other than RESULT_OK,
     * including cancel, counts as declined.
     */
    private val mediaChange = registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) {
        model.changeResult(it.resultCode == RESULT_OK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // On recreation the same launch intent is still attached, so it is handled only on a fresh
        // start.
        if (savedInstanceState == null) incoming(intent)
        setContent { AuroraTheme {
            // The last callback passes !fromTrash, so rows in the trash are restored and other
            // rows are trashed; the model gets the launcher to ask for confirmation.
            GalleryApp(model, { permissions.launch(photoPermissions()) }, ::systemSettings, ::share, ::setWallpaper) { rows, fromTrash ->
                model.change(rows, !fromTrash, mediaChange::launch)
            }
        } }
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); incoming(intent) }
    private fun incoming(intent: Intent) {
        // Posted so that it runs after onResume's refresh, which clears earlier errors such as an
        // unsupported address.
        if (intent.action == Intent.ACTION_VIEW) intent.data?.let { handler.post { model.external(it, intent.type) } }
    }

    private fun observe() {
        // Unregistering first means repeated calls never leave a duplicate registration, and
        // losing access leaves none.
        contentResolver.unregisterContentObserver(observer)
        if (photoAccess(this).any) contentResolver.registerContentObserver(Uri.parse("content://media"), true, observer)
    }

    override fun onResume() { super.onResume(); observe(); model.refresh(); model.recoverChange() }

    override fun onStop() {
        contentResolver.unregisterContentObserver(observer)
        // Drops a debounced refresh still waiting, so it cannot run while stopped.
        handler.removeCallbacks(refresh)
        super.onStop()
    }

    fun systemSettings() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$packageName")))
    }

    private fun setWallpaper(photo: Photo) {
        if (photo.video || photo.trashed) return
        try {
            startActivity(photoWallpaperIntent(this, photo.uri))
        } catch (_: Exception) {
            Toast.makeText(
                this,
                "Wallpaper preview could not open. Check photo access or use " +
                    "Android\u2019s Wallpaper & style settings.",
                Toast.LENGTH_LONG).show()
        }
    }

    fun share(photo: Photo) {
        try {
            // Falls back to a wildcard type when the resolver reports none.
            val type = contentResolver.getType(photo.uri) ?: if (photo.video) "video/*" else "image/*"
            val send = Intent(Intent.ACTION_SEND).setType(type)
                .putExtra(Intent.EXTRA_STREAM, photo.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // ClipData lets the read grant reach the app picked in the chooser.
            send.clipData = ClipData.newUri(contentResolver, photo.name, photo.uri)
            startActivity(Intent.createChooser(send, "Share photo"))
        } catch (_: Exception) {
            Toast.makeText(this, "This photo could not be shared. Check access and try again.", Toast.LENGTH_LONG).show()
        }
    }
}
