/*
 * Holds the gallery screen's state. It reads MediaStore rows through MediaLibrary on the IO
 * dispatcher and splits them into visible photos and trashed items using the album-visibility
 * preferences. It then derives the filtered grid, the album list and the open photo from Compose
 * state. Navigation and selection state is mirrored into SavedStateHandle so it survives process
 * recreation, and display choices go to SharedPreferences. Nothing is read until refresh() runs,
 * and a serial ticket discards stale loads. Trash and restore follow two steps: change() records a
 * pending GalleryChange and launches the system request, then changeResult() or recoverChange()
 * settles it; several editing calls are refused while a change is pending.
 */
package io.github.quatetix.gallery

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.CancellationSignal
import android.provider.MediaStore
import androidx.activity.result.IntentSenderRequest
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Upper bound on the number of media items handled in one selection. */
const val MAX_MEDIA_SELECTION = 2000

class GalleryModel(app: Application, private val saved: SavedStateHandle) : AndroidViewModel(app) {

    /**
     * Shared with callers for thumbnails; applyVisibility prunes it to the current photos and
     * trashed rows.
     */
    internal val images = MediaImages(app)
    private val library = MediaLibrary(app)
    private val preferences =
        app.getSharedPreferences("gallery-display", android.content.Context.MODE_PRIVATE)
    /**
     * Every row from the last successful read, trashed ones included; photos and trashed are
     * recomputed from it by applyVisibility.
     */
    private var libraryRows by mutableStateOf(emptyList<Photo>())
    private var hiddenAlbums by mutableStateOf(
        preferences.getStringSet("hidden-albums", emptySet())?.toSet().orEmpty(),
    )
    private var includedAlbums by mutableStateOf(
        preferences.getStringSet("included-albums", emptySet())?.toSet().orEmpty(),
    )
    var hideAppAssets by mutableStateOf(preferences.getBoolean("hide-app-assets", true))
        private set
    /**
     * Bumped whenever the image cache is invalidated or refresh is asked to retry images.
     */
    var revision by mutableStateOf(0)
        private set

    var photos by mutableStateOf(emptyList<Photo>())
        private set
    var trashed by mutableStateOf(emptyList<Photo>())
        private set
    var selection by mutableStateOf(saved.get<ArrayList<String>>("selection")?.toSet().orEmpty())
        private set
    var selecting by mutableStateOf(saved.get<Boolean>("selecting") ?: false)
        private set
    /**
     * A change is restored only when a token exists and the saved id list has 1 to
     * MAX_MEDIA_SELECTION entries; a missing direction defaults to trash.
     */
    var pending by mutableStateOf(saved.get<String>("change-token")?.let { token ->
        saved.get<ArrayList<String>>("change-ids")?.takeIf { it.size in 1..MAX_MEDIA_SELECTION }?.let {
            GalleryChange(token, it, saved.get<Boolean>("change-trash") ?: true)
        }
    })
        private set
    /**
     * True only when pending came from saved state, so recoverChange runs at most once per
     * restored request; change and clearChange reset it.
     */
    private var recoveredChange = pending != null
    var access by mutableStateOf(photoAccess(app))
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var limited by mutableStateOf(false)
        private set
    var tab by mutableStateOf(saved.get<String>("tab") ?: "photos")
        private set
    var album by mutableStateOf(saved.get<String>("album"))
        private set
    var query by mutableStateOf(saved.get<String>("query").orEmpty())
        private set
    var selected by mutableStateOf(saved.get<String>("selected"))
        private set
    var external by mutableStateOf(
        saved.get<String>("external_uri")?.let { externalPhoto(Uri.parse(it), saved.get("external_mime")) },
    )
        private set
    var settings by mutableStateOf(false)
        private set
    var columns by mutableStateOf(preferences.getInt("columns", 3).coerceIn(3, 4))
        private set
    var oldest by mutableStateOf(preferences.getBoolean("oldest", false))
        private set
    /**
     * A saved-state value wins over the preference, which wins over ALL; an unknown name makes
     * valueOf throw, and runCatching falls back to ALL.
     */
    var grouping by mutableStateOf(
        runCatching {
            PhotoGrouping.valueOf(saved.get<String>("grouping") ?: preferences.getString("grouping", null) ?: "ALL")
        }.getOrDefault(PhotoGrouping.ALL),
    )
        private set
    var dateScope by mutableStateOf(validPhotoScope(saved.get<String>("date-scope")))
        private set
    /**
     * Captured at construction and re-read on every refresh, so date scopes follow a change of the
     * device zone.
     */
    var dateZone by mutableStateOf(java.time.ZoneId.systemDefault())
        private set

    private val collection get() = if (tab == "trash") trashed else photos

    /**
     * Each whitespace-separated query term must appear, ignoring case, in the name plus album; for
     * example "beach 2023" keeps only rows containing both. The date scope applies only on the
     * photos tab, and oldest reverses the library order.
     */
    val visible by derivedStateOf {
        val parts = query.split(Regex("\\s+")).filter(String::isNotBlank)
        collection.filter {
            (album == null || it.albumId == album) &&
                parts.all { part -> (it.name + " " + it.album).contains(part, ignoreCase = true) } &&
                (tab != "photos" || photoInScope(it, dateScope, dateZone))
        }.let { if (oldest) it.reversed() else it }
    }

    /**
     * Unlike visible, this matches the whole query as one string against the album name, and it
     * uses only non-trashed, visible photos.
     */
    val albums by derivedStateOf {
        localAlbums(photos).filter { it.name.contains(query, ignoreCase = true) || query.isBlank() }
    }

    /**
     * Built from every non-trashed row, so albums hidden by the visibility rules still appear
     * here.
     */
    val sourceAlbums by derivedStateOf { localAlbums(libraryRows.filterNot(Photo::trashed)) }

    /**
     * Decided by the album's first photo, because visibility depends only on albumId and path; an
     * empty album counts as excluded.
     */
    fun albumIncluded(album: Album) = album.photos.firstOrNull()?.let {
        albumIncluded(it, hideAppAssets, hiddenAlbums, includedAlbums)
    } ?: false

    /**
     * A shared external item takes priority; a selected id that is no longer in the collection
     * yields null.
     */
    val current get() = external ?: selected?.let { id -> collection.firstOrNull { it.id == id } }
    val viewerRows get() = external?.let(::listOf) ?: visible
    val chosen get() = collection.filter { it.id in selection }

    // Bumped on every refresh so results of an older load are ignored.
    private var serial = 0
    /**
     * The running read and its signal; both are cancelled by the next refresh and by onCleared.
     */
    private var load: Job? = null
    private var cancel: CancellationSignal? = null

    /**
     * Order matters: the lists are rebuilt first, and the image cache, selection, open photo and
     * album filter are then trimmed against the new lists.
     */
    internal fun applyVisibility() {
        photos = libraryRows.filter { !it.trashed && albumIncluded(it, hideAppAssets, hiddenAlbums, includedAlbums) }
        trashed = libraryRows.filter(Photo::trashed)
        images.retain(photos + trashed)
        // The intersection uses the current tab's collection, so on the trash tab only trashed ids
        // survive.
        updateSelection(selection.intersect(collection.map(Photo::id).toSet()))
        selected?.let { id ->
            if (collection.none { it.id == id }) {
                selected = null
                saved["selected"] = null
            }
        }
        // Calling album(null) also switches to the photos tab and clears the selection.
        album?.let { if (photos.none { photo -> photo.albumId == it }) album(null) }
    }

    /**
     * Ignored while a change is pending; otherwise the value is persisted and the lists are
     * recomputed at once.
     */
    fun hideAppAssets(value: Boolean) {
        if (pending != null) return
        hideAppAssets = value
        preferences.edit().putBoolean("hide-app-assets", value).apply()
        applyVisibility()
    }

    fun albumIncluded(id: String, value: Boolean) {
        if (pending != null) return
        // Including moves the id from hidden to included, and excluding does the reverse; an
        // included id overrides asset-folder detection.
        hiddenAlbums = if (value) hiddenAlbums - id else hiddenAlbums + id
        includedAlbums = if (value) includedAlbums + id else includedAlbums - id
        preferences.edit()
            .putStringSet("hidden-albums", hiddenAlbums)
            .putStringSet("included-albums", includedAlbums)
            .apply()
        applyVisibility()
    }

    fun refresh(retryImages: Boolean = false) {
        dateZone = java.time.ZoneId.systemDefault()
        // A retry bumps revision even when access and rows stay the same.
        if (retryImages) revision++
        cancel?.cancel()
        load?.cancel()
        val ticket = ++serial
        val next = photoAccess(getApplication())
        // When access differs or is partial, the cached images and rows are dropped before the new
        // read.
        if (next != access || next.partial) {
            images.invalidate()
            revision++
            libraryRows = emptyList()
            photos = emptyList()
            trashed = emptyList()
        }
        access = next
        error = null
        // With no access at all, nothing is read; every list, the cap flag, the selection and the
        // open photo are cleared so no earlier rows stay on screen.
        if (!access.any) {
            libraryRows = emptyList()
            photos = emptyList()
            trashed = emptyList()
            limited = false
            clearSelection()
            selected = null
            saved["selected"] = null
            loading = false
            images.invalidate()
            revision++
            return
        }
        loading = true
        cancel = CancellationSignal()
        // Captured locally so this coroutine checks its own signal even after a later refresh
        // replaces cancel.
        val signal = cancel!!
        load = viewModelScope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { library.read(signal) }
                // A newer refresh has incremented serial, so this older result is dropped.
                if (ticket != serial) return@launch
                libraryRows = loaded.first
                limited = loaded.second
                applyVisibility()
            } catch (error: Exception) {
                // Coroutine cancellation is rethrown so the job ends as cancelled instead of
                // reporting an error.
                if (error is CancellationException) throw error
                // Only the current, uncancelled load reports an error, so a superseded read fails
                // silently.
                if (ticket == serial && !signal.isCanceled) {
                    this@GalleryModel.error = "Could not read local photos. Check photo access and try Refresh."
                    // A SecurityException also wipes the lists; other failures keep the previous
                    // rows on screen.
                    if (error is SecurityException) {
                        libraryRows = emptyList()
                        photos = emptyList()
                        trashed = emptyList()
                        limited = false
                        clearSelection()
                        images.invalidate()
                        revision++
                    }
                }
            } finally {
                // Only the current load clears the flag, so an older load finishing late cannot
                // hide a newer load's progress.
                if (ticket == serial) loading = false
            }
        }
    }

    /**
     * Switching tabs resets the album, query, date scope and selection.
     */
    fun tab(value: String) {
        clearSelection()
        tab = value
        album = null
        query = ""
        dateScope = null
        saved["date-scope"] = null
        saved["tab"] = tab
        saved["album"] = null
        saved["query"] = ""
    }

    fun search(value: String) {
        // The query is capped at 512 characters before it is stored.
        query = value.take(512)
        saved["query"] = query
    }

    /**
     * Choosing an album always returns to the photos tab and drops the date scope, but keeps the
     * query.
     */
    fun album(value: String?) {
        clearSelection()
        album = value
        tab = "photos"
        dateScope = null
        saved["date-scope"] = null
        saved["album"] = value
        saved["tab"] = tab
    }

    /**
     * Refused while a change is pending or while selecting; the scope passes through
     * validPhotoScope before it is stored.
     */
    fun grouping(value: PhotoGrouping, scope: String? = null) {
        if (pending != null || selecting) return
        grouping = value
        dateScope = validPhotoScope(scope)
        saved["grouping"] = value.name
        saved["date-scope"] = dateScope
        preferences.edit().putString("grouping", value.name).apply()
    }

    /**
     * Drills down one level: YEARS opens MONTHS and MONTHS opens DAYS, each scoped to key; from
     * any other grouping, or for undated photos, the result is ALL.
     */
    fun openPeriod(key: String) {
        val target = when {
            key == UNDATED_PHOTOS -> PhotoGrouping.ALL
            grouping == PhotoGrouping.YEARS -> PhotoGrouping.MONTHS
            grouping == PhotoGrouping.MONTHS -> PhotoGrouping.DAYS
            else -> PhotoGrouping.ALL
        }
        grouping(target, key)
    }

    /**
     * Goes up one level by the scope's length: 7 characters returns to MONTHS scoped to the first
     * 4, and 10 characters returns to DAYS scoped to the first 7. Undated and other scopes return
     * to unscoped YEARS, and nothing happens while grouping() would refuse.
     */
    fun dateBack() {
        val scope = dateScope ?: return
        when {
            scope == UNDATED_PHOTOS -> grouping(PhotoGrouping.YEARS)
            scope.length == 7 -> grouping(PhotoGrouping.MONTHS, scope.take(4))
            scope.length == 10 -> grouping(PhotoGrouping.DAYS, scope.take(7))
            else -> grouping(PhotoGrouping.YEARS)
        }
    }

    /**
     * Clears any external item so current resolves from the collection.
     */
    fun open(photo: Photo) {
        selected = photo.id
        saved["selected"] = photo.id
        external = null
        saved["external_uri"] = null
        saved["external_mime"] = null
    }

    fun closePhoto() {
        selected = null
        external = null
        saved["selected"] = null
        saved["external_uri"] = null
        saved["external_mime"] = null
    }

    /**
     * When selected is not in visible, index is -1, so a delta of 1 opens the first row and a
     * delta of -1 does nothing.
     */
    fun navigate(delta: Int) {
        val rows = visible
        val index = rows.indexOfFirst { it.id == selected }
        rows.getOrNull(index + delta)?.let(::open)
    }

    private fun updateSelection(value: Set<String>) {
        selection = value
        saved["selection"] = ArrayList(value)
    }

    fun clearSelection() {
        updateSelection(emptySet())
        selecting = false
        saved["selecting"] = false
    }

    /**
     * Ids outside the current collection are ignored. Removing always works, while adding stops at
     * the cap with an error, and selecting stays true even when the selection becomes empty.
     */
    fun select(photo: Photo) {
        if (pending != null) return
        if (collection.none { it.id == photo.id }) return
        selecting = true
        saved["selecting"] = true
        if (photo.id in selection) {
            updateSelection(selection - photo.id)
        } else if (selection.size < MAX_MEDIA_SELECTION) {
            updateSelection(selection + photo.id)
        } else {
            error = "Select up to 2,000 items at a time."
        }
    }

    /**
     * Replaces the selection with every visible id, and does nothing if that would exceed the cap.
     */
    fun selectAll() {
        if (pending != null || visible.size > MAX_MEDIA_SELECTION) return
        selecting = true
        saved["selecting"] = true
        updateSelection(visible.map(Photo::id).toSet())
    }

    /**
     * Also refused while loading, so the ids are checked against settled lists.
     */
    fun change(rows: List<Photo>, trash: Boolean, launch: (IntentSenderRequest) -> Unit) {
        if (pending != null || loading) return
        val ids = rows.map(Photo::id).distinct()
        // Every id must currently be in the opposite state; trashing three items where one is
        // already trashed fails the check and sets an error.
        val current = (photos + trashed).filter { it.trashed != trash }.map(Photo::id).toSet()
        if (ids.isEmpty() || ids.size > MAX_MEDIA_SELECTION || !current.containsAll(ids)) {
            error = "These items changed. Refresh before trying again."
            return
        }
        // The random token lets later callbacks tell whether this request is still the pending
        // one.
        val request = GalleryChange(UUID.randomUUID().toString(), ids, trash)
        pending = request
        recoveredChange = false
        // Persisted before the system request starts, so recoverChange can settle the request if
        // the process is recreated meanwhile.
        saved["change-token"] = request.token
        saved["change-ids"] = ArrayList(ids)
        saved["change-trash"] = trash
        viewModelScope.launch {
            try {
                val sender = withContext(Dispatchers.IO) {
                    MediaStore.createTrashRequest(
                        getApplication<Application>().contentResolver,
                        ids.map(Uri::parse),
                        trash,
                    ).intentSender
                }
                // The request is launched only if it was not cleared or replaced while the intent
                // sender was built.
                if (pending?.token == request.token) {
                    launch(IntentSenderRequest.Builder(sender).build())
                }
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                // On failure the pending change is cleared but the selection is kept, so the user
                // can retry.
                if (pending?.token == request.token) {
                    clearChange()
                    this@GalleryModel.error =
                        "Android could not open the ${if (trash) "delete" else "restore"} request. Your selection is kept; refresh and try again."
                }
            }
        }
    }

    private fun clearChange() {
        pending = null
        recoveredChange = false
        saved["change-token"] = null
        saved["change-ids"] = null
        saved["change-trash"] = null
    }

    /**
     * A denial only clears the pending change. An approval removes the ids from the selection,
     * ends selection mode if it becomes empty, closes the open photo if it was affected, and
     * reloads.
     */
    fun changeResult(approved: Boolean) {
        val request = pending ?: return
        if (approved) {
            updateSelection(selection - request.ids.toSet())
            if (selection.isEmpty()) clearSelection()
            if (request.ids.contains(selected)) closePhoto()
            refresh()
        }
        clearChange()
    }

    /**
     * Reads the actual trash state of each requested id instead of repeating the request.
     */
    fun recoverChange() {
        val request = pending?.takeIf { recoveredChange } ?: return
        recoveredChange = false
        viewModelScope.launch {
            try {
                val states = withContext(Dispatchers.IO) { library.trashState(request.ids) }
                if (pending?.token != request.token) return@launch
                // An id counts as done when its state equals the requested direction; an id
                // missing from the map is not done.
                val completed = request.ids.filter { states[it] == request.trash }.toSet()
                updateSelection(selection - completed)
                if (selection.isEmpty()) clearSelection()
                if (completed.contains(selected)) closePhoto()
                refresh()
                // The warning appears only for partial completion; for example, 3 of 5 done warns,
                // while 0 or 5 of 5 does not.
                if (completed.isNotEmpty() && completed.size < request.ids.size) {
                    error = "Some items changed while Gallery was closed. Review Photos and Recently deleted before trying again."
                }
                clearChange()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                if (pending?.token == request.token) {
                    // When the state cannot be read, the model reloads and drops the request
                    // without retrying it.
                    refresh()
                    this@GalleryModel.error =
                        "Could not confirm the earlier request. Review Recently deleted; nothing was retried."
                    clearChange()
                }
            }
        }
    }

    /** A thumbnail for the grid, or null when it can't be decoded. */
    suspend fun loadThumbnail(photo: Photo, edge: Int): Bitmap? = try {
        images.load(photo, edge)
    } catch (error: Exception) {
        if (error is CancellationException) throw error
        null
    }

    fun settings(value: Boolean) {
        settings = value
    }

    /**
     * Limited to 3 or 4 columns before saving, matching the clamp applied at load.
     */
    fun columns(value: Int) {
        columns = value.coerceIn(3, 4)
        preferences.edit().putInt("columns", columns).apply()
    }

    fun oldest(value: Boolean) {
        oldest = value
        preferences.edit().putBoolean("oldest", value).apply()
    }

    /**
     * Only content and file URIs are accepted; any other scheme sets an error and leaves the
     * current item open.
     */
    fun external(uri: Uri, mime: String?) {
        if (uri.scheme !in setOf("content", "file")) {
            error = "This image address is not supported."
            return
        }
        external = externalPhoto(uri, mime)
        saved["external_uri"] = uri.toString()
        saved["external_mime"] = mime
    }

    /**
     * Wraps a shared URI as a Photo with album id "external", the last path segment or "Shared
     * photo" as name, four zero numeric fields, and the video flag set for video MIME types.
     */
    private fun externalPhoto(uri: Uri, mime: String?) = Photo(
        uri,
        uri.lastPathSegment ?: "Shared photo",
        "external",
        "Shared item",
        0,
        0,
        0,
        0,
        mime?.startsWith("video/") == true,
    )

    /**
     * Stops any running read and releases the image cache before the ViewModel is cleared.
     */
    override fun onCleared() {
        cancel?.cancel()
        load?.cancel()
        images.close()
        super.onCleared()
    }
}
