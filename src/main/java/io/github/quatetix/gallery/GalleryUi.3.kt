package io.github.quatetix.gallery

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Photo
import androidx.compose.material.icons.filled.PhotoAlbum
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.quatetix.shared.settings.AuroraTextAction
import io.github.quatetix.shared.settings.SettingsButton

/**
 * Shows the gallery header, search and date controls, selection bar, content grid and bottom tabs
 * for one GalleryModel. The change callback receives the selected items from the current tab and
 * true when they come from trash, where the action is Restore rather than Delete.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GalleryLibrary(model: GalleryModel, permissions: () -> Unit, change: (List<Photo>, Boolean) -> Unit) {
    val colors = MaterialTheme.colorScheme
    val focus = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val grid = rememberLazyGridState()
    val albums = rememberLazyGridState()
    // Periods are computed only for grouped photo views with some media access. Every other view
    // gets an empty list.
    val grouped = model.tab == "photos" && model.grouping != PhotoGrouping.ALL
    val periods = if (grouped && model.access.any) galleryPeriods(model) else emptyList()
    // Any change to tab, album, query, grouping or date scope gives a new key. For example, the
    // photos tab with no album and query "cat" gives "photos||cat|<grouping>|null", because a null
    // album becomes an empty segment and a null dateScope is written as "null".
    val viewKey = "${model.tab}|${model.album ?: ""}|${model.query}|${model.grouping}|${model.dateScope}"
    // Saved across recreation, so a restored screen matches viewKey and keeps its scroll position.
    var scrollKey by rememberSaveable { mutableStateOf(viewKey) }
    // Jump both grids back to the top only when the shown view actually changes.
    LaunchedEffect(viewKey) {
        // On first composition and after restore the keys already match, so entering the screen
        // never scrolls.
        if (scrollKey == viewKey) return@LaunchedEffect
        scrollKey = viewKey
        grid.scrollToItem(0)
        albums.scrollToItem(0)
    }
    // Back is intercepted only while there is something to unwind. Otherwise the system handles
    // it. Selection is cleared first, then the date scope, then the album.
    BackHandler(model.selecting || model.album != null || model.dateScope != null) {
        if (model.selecting) model.clearSelection()
        else if (model.dateScope != null) model.dateBack()
        else model.album(null)
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(colors.background)
            .safeDrawingPadding()
            .testTag("gallery-library"),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (model.selecting) {
                FilledTonalIconButton({ model.clearSelection() }, Modifier.testTag("gallery-cancel-selection")) {
                    Icon(Icons.Default.Close, "Cancel selection")
                }
            } else if (model.album != null) {
                FilledTonalIconButton({ model.album(null) }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                }
            }
            Column(Modifier.weight(1f)) {
                val title = when {
                    model.selecting -> "${model.selection.size} selected"
                    model.tab == "trash" -> "Recently deleted"
                    // The album name is taken from the first loaded photo in that album. If no
                    // loaded photo carries that albumId, the title falls back to "Album".
                    model.album != null -> model.photos.firstOrNull { it.albumId == model.album }?.album ?: "Album"
                    model.tab == "albums" -> "Albums"
                    else -> "Gallery"
                }
                Text(
                    title,
                    Modifier.testTag("gallery-title"),
                    fontSize = if (model.tab == "trash") 26.sp else 30.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The photos tab counts the filtered visible list. The albums tab counts every
                // loaded photo.
                val items = when (model.tab) {
                    "trash" -> model.trashed
                    "photos" -> model.visible
                    else -> model.photos
                }
                val photoCount = items.count { !it.video }
                // Anything that is not a photo counts as a video. For 5 items with 3 non-video,
                // the summary reads "3 photos · 2 videos". With no items, both parts drop out and
                // "No items" is shown.
                val videoCount = items.size - photoCount
                val summary = listOfNotNull(
                    if (photoCount > 0) "$photoCount ${if (photoCount == 1) "photo" else "photos"}" else null,
                    if (videoCount > 0) "$videoCount ${if (videoCount == 1) "video" else "videos"}" else null,
                ).joinToString(" \u00b7 ")
                Text(
                    summary.ifEmpty { "No items" },
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Surface(shape = RoundedCornerShape(22.dp), color = colors.surfaceVariant) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Disabled while a load or a pending change is running, so a refresh never
                    // overlaps either one.
                    IconButton(
                        { model.refresh(true) },
                        Modifier
                            .size(48.dp)
                            .testTag("gallery-refresh"),
                        enabled = !model.loading && model.pending == null,
                    ) {
                        Icon(Icons.Default.Refresh, "Refresh")
                    }
                    SettingsButton({ model.settings(true) }, Modifier.testTag("gallery-settings"))
                }
            }
        }
        if (model.access.any) {
            // The outer check guarantees at least one media type is granted. This banner therefore
            // appears only when exactly one of images or videos is allowed.
            if (!(model.access.images && model.access.videos)) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        model.access.label,
                        Modifier
                            .weight(1f)
                            .testTag("gallery-limited-access"),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    TextButton(permissions) { Text("Allow all") }
                }
            }
            TextField(
                model.query,
                model::search,
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
                    .testTag("gallery-search"),
                textStyle = MaterialTheme.typography.bodyMedium,
                placeholder = { Text("Search") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = {
                    if (model.query.isNotEmpty()) {
                        IconButton({ model.search("") }) { Icon(Icons.Default.Close, "Clear search") }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(16.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = colors.surface,
                    unfocusedContainerColor = colors.surface,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                ),
            )
            if (model.tab == "photos") GalleryDateControls(model)
        }
        if (model.tab == "trash" && model.access.any) {
            Text(
                "Deleted items stay recoverable for 30 days. Android manages removal; each recovery deadline is shown below.",
                Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
                    .testTag("gallery-trash-policy"),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (model.selecting) {
            Surface(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 10.dp),
                shape = RoundedCornerShape(16.dp),
                color = colors.surfaceVariant,
            ) {
                Row(
                    Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Select all is offered only up to 2000 visible items and never while a change
                    // is pending.
                    AuroraTextAction(
                        model::selectAll,
                        Modifier.testTag("gallery-select-all"),
                        model.visible.size <= 2000 && model.pending == null,
                    ) { Text("Select all") }
                    Spacer(Modifier.weight(1f))
                    val trash = model.tab == "trash"
                    Button(
                        {
                            // Focus leaves the search field and the keyboard is hidden before the
                            // change is handed off.
                            focus.clearFocus()
                            keyboard?.hide()
                            // Only items in the current tab's list whose id is selected are
                            // passed. Selected ids that are not in that list are dropped.
                            change(
                                (if (trash) model.trashed else model.visible).filter { it.id in model.selection },
                                trash,
                            )
                        },
                        Modifier.testTag(if (trash) "gallery-restore-selected" else "gallery-delete-selected"),
                        enabled = model.selection.isNotEmpty() && model.pending == null && !model.loading,
                    ) {
                        Icon(
                            if (model.tab == "trash") Icons.Default.Refresh else Icons.Default.Delete,
                            null,
                            Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(if (model.tab == "trash") "Restore" else "Delete")
                    }
                }
            }
        }
        if (model.pending != null) {
            LinearProgressIndicator(
                Modifier
                    .fillMaxWidth()
                    .testTag("gallery-change-progress"),
            )
        }
        PullToRefreshBox(
            model.loading,
            { if (model.pending == null) model.refresh(true) },
            Modifier
                .weight(1f)
                .fillMaxWidth()
                .testTag("gallery-pull-refresh"),
        ) {
            GalleryContent(model, albums, colors, focus, keyboard, grouped, periods, grid, permissions)
        }
        model.error?.let {
            Text(
                it,
                Modifier
                    .padding(horizontal = 20.dp, vertical = 8.dp)
                    .testTag("gallery-error"),
                color = colors.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Shown when the model reports that its item list was capped.
        if (model.limited) {
            Text(
                "100,000 items shown",
                Modifier.padding(horizontal = 20.dp),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Surface(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(24.dp),
            color = colors.surface,
        ) {
            NavigationBar(
                Modifier.heightIn(min = 72.dp),
                containerColor = Color.Transparent,
                windowInsets = WindowInsets(0, 0, 0, 0),
            ) {
                NavigationBarItem(
                    model.tab == "photos",
                    { model.tab("photos") },
                    { Icon(Icons.Default.Photo, null) },
                    Modifier.testTag("gallery-tab-photos"),
                    label = { Text("Photos") },
                )
                NavigationBarItem(
                    model.tab == "albums",
                    { model.tab("albums") },
                    { Icon(Icons.Default.PhotoAlbum, null) },
                    Modifier.testTag("gallery-tab-albums"),
                    label = { Text("Albums") },
                )
                NavigationBarItem(
                    model.tab == "trash",
                    { model.tab("trash") },
                    { Icon(Icons.Default.Delete, null) },
                    Modifier.testTag("gallery-tab-trash"),
                    label = { Text("Trash") },
                )
            }
        }
    }
}
