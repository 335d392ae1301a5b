package io.github.quatetix.gallery

import android.text.format.DateFormat
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.plus
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.Date
import kotlinx.coroutines.coroutineScope

@Composable
fun GalleryContent(
    model: GalleryModel,
    onPick: (List<Photo>, Boolean) -> Unit,
    onChange: (List<Photo>, Boolean) -> Unit,
    onShare: (Photo) -> Unit,
    onWallpaper: (Photo) -> Unit,
    onUploadAll: () -> Unit,
) {
    // The two back handlers never compete: this one runs only in selection mode and the menu
    // handler below only outside it, so back clears the selection before it closes a menu.
    BackHandler(model.selectionMode) {
        model.clearSelection()
    }
    // A menu stays open through selection mode. Back first leaves selection, and only the next
    // press closes the menu.
    BackHandler(model.menuKind != null && !model.selectionMode) {
        model.closeMenu()
    }
    LaunchedEffect(Unit) { model.load() }
    val photo = model.current
    // While an external request is active, an open photo takes the whole screen and the gallery
    // chrome is skipped by the early return. Back cancels the request under the "gallery" key
    // instead of the request's own id.
    if (photo != null && model.external != null) {
        BackHandler {
            bridge.cancel("gallery")
            model.closePhoto()
        }
        PhotoViewer(model, photo, onShare, onWallpaper, onChange)
        return
    }
    // In picker mode, back cancels the caller's request by its id before leaving, so the caller is
    // not left waiting for a result.
    if (model.external != null && model.external.picker) {
        BackHandler {
            bridge.cancel(model.external.requestId)
            model.closeExternal()
        }
    }
    GalleryChrome(model, onPick, onChange, onUploadAll, pick = model.external != null && model.external.picker)
}

@Composable
private fun PhotoViewer(
    model: GalleryModel,
    photo: Photo,
    onShare: (Photo) -> Unit,
    onWallpaper: (Photo) -> Unit,
    onChange: (List<Photo>, Boolean) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val context = LocalContext.current
    val rows = model.viewerRows
    // The pager needs at least one page, so nothing is drawn when there are no rows to show.
    if (rows.isEmpty()) return
    // If the open photo is missing from the rows, indexOfFirst gives -1. This clamps it to the
    // first page rather than passing a negative page.
    val initialIndex = rows.indexOfFirst { it.id == photo.id }.coerceAtLeast(0)
    val pager = rememberPagerState(initialPage = initialIndex, pageCount = rows::size)
    // The bars setting is saveable, so it survives configuration changes. The info and menu flags
    // are keyed on the photo, so they reset whenever another photo opens.
    var bars by rememberSaveable { mutableStateOf(false) }
    var infoVisible by remember(photo.id) { mutableStateOf(false) }
    var menuVisible by remember(photo.id) { mutableStateOf(false) }
    // Zoom turns off user swiping (userScrollEnabled below), so every programmatic page change
    // clears it first.
    var zoomed by remember { mutableStateOf(false) }

    // Move the pager to the opened photo when it changes from outside the pager.
    LaunchedEffect(photo.id, rows) {
        val target = rows.indexOfFirst { it.id == photo.id }
        // Skipping while a scroll is in progress keeps this effect from pulling the pager back
        // during the user's own swipe.
        if (target >= 0 && pager.settledPage != target && !pager.isScrollInProgress) {
            zoomed = false
            pager.scrollToPage(target)
        }
    }
    LaunchedEffect(pager.settledPage, rows) {
        rows.getOrNull(pager.settledPage)?.takeIf {
            // The id check stops a loop. Opening a photo re-runs the effect above, which sees the
            // pager already on that page and does nothing. External sessions never change the
            // model's photo from swiping.
            model.external == null && it.id != model.current?.id
        }?.let {
            zoomed = false
            model.open(it)
        }
    }
    // The revision key re-runs the sync after model changes that leave the settled page and the
    // row list unchanged.
    LaunchedEffect(pager.settledPage, rows, model.revision) {
        if (model.external == null) {
            coroutineScope {
                syncPagerWithModel(pager, rows, model)
            }
        }
    }
    BackHandler { model.closePhoto() }
    PhotoViewerSystemBars(bars)

    Box(Modifier.fillMaxSize().background(Color.Black).testTag("gallery-viewer")) {
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize().testTag("gallery-photo-pager"),
            beyondViewportPageCount = 1,
            key = { rows[it].id },
            userScrollEnabled = !zoomed,
        ) { pagerPage(model, rows, pager, bars, { bars = !bars }, zoomed) { zoomed = it } }
        AnimatedVisibility(bars, Modifier.align(Alignment.TopCenter).testTag("gallery-viewer-top-controls"), fadeIn(), fadeOut()) {
            Column(
                Modifier.fillMaxWidth().background(colors.surface.copy(alpha = .94f))
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal)),
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    FilledTonalIconButton(
                        onClick = model::closePhoto,
                        Modifier.testTag("gallery-viewer-back"),
                    ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Close") }
                    Column(Modifier.weight(1f)) {
                        Text(
                            photo.album.takeIf { !photo.trashed } ?: "Recently deleted",
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        // A date of zero or less counts as unknown. Any other value is read as
                        // epoch milliseconds.
                        val dateTaken = if (photo.date > 0L) {
                            val dateFormat = DateFormat.getDateFormat(context)
                            val formatted = dateFormat.format(Date(photo.date))
                            when {
                                // The "Taken" label is dropped and only the date is shown. Other
                                // labels are kept as a prefix, such as "Modified: …".
                                photo.dateLabel == "Taken" -> formatted
                                else -> "${photo.dateLabel}: $formatted"
                            }
                        } else {
                            "Date unavailable"
                        }
                        Text(
                            dateTaken,
                            Modifier.testTag("gallery-photo-date"),
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Surface(shape = RoundedCornerShape(22.dp), color = colors.surfaceVariant) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            IconButton(
                                onClick = { infoVisible = true },
                                Modifier.testTag("gallery-photo-info"),
                            ) { Icon(Icons.Outlined.Info, "Photo info") }
                            // Wallpaper is offered only for still images that are not trashed and
                            // live at a content URI.
                            if (!photo.video && !photo.trashed && photo.uri.scheme == "content") {
                                Box {
                                    IconButton(
                                        onClick = { menuVisible = true },
                                        Modifier.testTag("gallery-photo-more"),
                                    ) { Icon(Icons.Outlined.MoreVert, "Actions") }
                                    DropdownMenu(menuVisible, { menuVisible = false }) {
                                        DropdownMenuItem(
                                            text = { Text("Set as Wallpaper") },
                                            onClick = {
                                                menuVisible = false
                                                onWallpaper(photo)
                                            },
                                            Modifier.testTag("gallery-set-wallpaper"),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AnimatedVisibility(bars, Modifier.align(Alignment.BottomCenter).testTag("gallery-viewer-bottom-controls"), fadeIn(), fadeOut()) {
            Column(
                Modifier.fillMaxWidth().background(colors.surface.copy(alpha = .94f))
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal)),
            ) {
                if (photo.trashed) Text(recoveryLabel(photo), Modifier.padding(horizontal = 20.dp), color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // If the photo is not in the rows, the index is -1 and both arrows are disabled.
                val index = rows.indexOfFirst { it.id == photo.id }
                Surface(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(24.dp),
                    color = colors.surface,
                ) {
                    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        IconButton(
                            onClick = { model.navigate(-1) },
                            Modifier.testTag("gallery-previous"),
                            enabled = index > 0,
                        ) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Previous") }
                        // Delete and restore are hidden while serving an external request.
                        if (model.external == null) {
                            // Actions are disabled while a change is pending or rows are loading,
                            // so a photo cannot be submitted twice.
                            val actionEnabled = model.pending == null && !model.loading
                            if (photo.trashed) TextButton(
                                onClick = {
                                    onChange(listOf(photo), true)
                                },
                                Modifier.testTag("gallery-restore-photo"),
                                enabled = actionEnabled,
                            ) { Text("Restore") }
                            else IconButton(
                                onClick = {
                                    onChange(listOf(photo), false)
                                },
                                Modifier.testTag("gallery-delete-photo"),
                                enabled = actionEnabled,
                            ) { Icon(Icons.Outlined.DeleteOutline, "Delete") }
                        }
                        IconButton(
                            onClick = { onShare(photo) },
                            Modifier.testTag("gallery-share"),
                        ) { Icon(Icons.Outlined.IosShare, "Share") }
                        IconButton(
                            onClick = { model.navigate(1) },
                            Modifier.testTag("gallery-next"),
                            enabled = index in 0..<rows.lastIndex,
                        ) { Icon(Icons.AutoMirrored.Outlined.ArrowForward, "Next") }
                    }
                }
            }
        }
    }
    if (infoVisible) AlertDialog(
        onDismissRequest = { infoVisible = false },
        confirmButton = { TextButton({ infoVisible = false }) { Text("Close") } },
        title = { Text("Photo info") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(photo.name)
                Text(photo.album)
                // isNullOrBlank lets relativePath be used as non-null in the branch.
                if (!photo.relativePath.isNullOrBlank()) Text(photo.relativePath)
                Text("${photo.width} × ${photo.height}")
                // The size is given in bytes and formatted with the context's locale and units.
                Text("${Formatter.formatFileSize(context, photo.size)}")
                if (photo.date > 0L) {
                    val dateFormat = DateFormat.getDateFormat(context)
                    val timeFormat = DateFormat.getTimeFormat(context)
                    val time = Date(photo.date)
                    Text("${photo.dateLabel}: ${dateFormat.format(time)} ${timeFormat.format(time)}")
                } else {
                    Text("Date unavailable")
                }
                if (photo.trashed) Text(recoveryLabel(photo))
            }
        },
    )
}
