package io.github.quatetix.gallery

import android.text.format.DateFormat
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import io.github.quatetix.shared.settings.SettingsAbout
import io.github.quatetix.shared.settings.SettingsGroup
import io.github.quatetix.shared.settings.SettingsLink
import io.github.quatetix.shared.settings.SettingsPage
import io.github.quatetix.shared.settings.SettingsToggle
import java.util.Date

@Composable
private fun recoveryLabel(photo: Photo): String {
    val context = LocalContext.current
    // Zero or negative means no expiry was provided, so this avoids formatting 0 as the 1970 epoch
    // date.
    if (photo.expires <= 0L) return "Recovery date unavailable"
    // getDateFormat follows the device's locale and date-format setting, so the text varies by
    // device.
    return "Recover until ${DateFormat.getDateFormat(context).format(Date(photo.expires))}"
}

@Suppress("ModifierMissing")
@Composable
private fun GallerySettings(
    model: GalleryModel,
    permissions: () -> Unit,
    systemSettings: () -> Unit,
) {
    // Dialog visibility is local composition state, not model state, so it resets to hidden when
    // this screen leaves composition.
    var albumsShown by remember { mutableStateOf(false) }
    SettingsPage(title = "Aurora Gallery", onBack = { model.settings(false) }) {
        SettingsGroup("Photo access") {
            Text(model.access.label, modifier = Modifier.testTag("gallery-access-status"))
            SettingsLink(
                "Manage photo access",
                "Choose all or selected local photos and videos.",
                permissions,
                modifier = Modifier.testTag("gallery-manage-access"),
            )
            SettingsLink("Android permissions", "Review access in Android Settings.", systemSettings)
        }
        SettingsGroup("Display") {
            // On only when columns is exactly 4, so any other count shows off; switching off
            // always sets 3, not the previous value.
            SettingsToggle(
                "Compact grid",
                model.columns == 4,
                { model.columns(if (it) 4 else 3) },
                "Show four columns instead of three.",
                modifier = Modifier.testTag("gallery-compact"),
            )
            SettingsToggle(
                "Oldest first",
                model.oldest,
                model::oldest,
                "Applies to the Photos view.",
                modifier = Modifier.testTag("gallery-sort-oldest"),
            )
        }
        SettingsGroup("Library") {
            // Locked while model.pending is non-null, so the toggle cannot change while that value
            // is set.
            SettingsToggle(
                "Hide app assets",
                model.hideAppAssets,
                model::hideAppAssets,
                "Hide cache, thumbnail and app resource folders. Files stay on your device.",
                modifier = Modifier.testTag("gallery-hide-app-assets"),
                enabled = model.pending == null,
            )
            SettingsLink(
                "Manage albums",
                "Choose which folders appear in Photos and Albums.",
                { albumsShown = true },
                modifier = Modifier.testTag("gallery-manage-albums"),
            )
        }
        SettingsGroup("Synology backup") {
            SettingsNote(
                "Synology isn't configured yet. Backup support will arrive in a later release " +
                    "and requires a connection that uses HTTPS or local network.",
            )
        }
        SettingsGroup("Recently deleted") {
            SettingsNote(
                "The 30-day recovery time in the sheet depends on MediaStore and your Android " +
                    "version. When the system doesn't provide a specific date, the app shows the " +
                    "maximum protection period instead.",
            )
        }
        SettingsAbout("Gallery", "0.4.6")
    }
    // Drawn after the page so it overlays it; dismissing clears the flag that opened it.
    if (albumsShown) AlbumVisibilityDialog(model, { albumsShown = false })
}
