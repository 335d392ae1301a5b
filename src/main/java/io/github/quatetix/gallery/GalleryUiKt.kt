package io.github.quatetix.gallery

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun galleryLibrarySearchText(query: MutableState<String>): String = query.value

private fun galleryLibrarySubmit(
  focusManager: FocusManager,
  keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
  lockPinned: (Folder?, Boolean) -> Unit,
  model: GalleryModel,
) {
  // Focus is cleared and the keyboard hidden before acting, in the same order as the album click
  // handler below.
  focusManager.clearFocus()
  keyboard?.hide()
  // The second argument is false only while the trash tab is showing.
  lockPinned(model.chosen, model.tab != "trash")
}

@androidx.compose.runtime.Composable
private fun galleryLibraryPullContent(
  model: GalleryModel,
  albumsState: LazyGridState,
  scheme: ColorScheme,
  focusManager: FocusManager,
  keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
  isDates: Boolean,
  dateGroups: List<DateGroup>?,
  gridState: LazyGridState,
  grantAccess: () -> Unit,
  boxScope: androidx.compose.foundation.layout.BoxScope,
) {
  // Branch order matters. Missing access overrides every tab, and the album grid shows only while
  // no album is open. A date view whose groups are still null gets a spinner instead of an empty
  // message.
  when {
    !model.access.any -> Column(
      Modifier.fillMaxSize().padding(32.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center,
    ) {
      PhotoGlyph(null, Modifier.size(76.dp))
      Spacer(Modifier.height(24.dp))
      Text("Your photos, together", fontSize = 25.sp, fontWeight = FontWeight.Bold)
      Text(
        "Browse photos and albums on this device. Synology Photos Backup continues to handle your backups.",
        Modifier.padding(vertical = 16.dp),
        color = scheme.onSurfaceVariant,
      )
      Button(onClick = grantAccess, modifier = Modifier.testTag("gallery-grant-access")) { Text("Grant access") }
    }

    model.tab == "albums" && model.album == null -> {
      val albums = model.albums
      LazyVerticalGrid(
        GridCells.Fixed(2),
        Modifier.fillMaxSize().testTag("gallery-albums"),
        albumsState,
        PaddingValues(20.dp, 8.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
      ) {
        // Album ids are the item keys, so cells keep their state when the list is filtered.
        // Duplicate ids make the lazy grid throw.
        items(albums.size, key = { albums[it].id }) { index ->
          val album = albums[index]
          ProvidedImage(
            model.coverItem(album),
            model.token,
            scheme,
            "${album.title}${if (model.shared(album)) ", shared" else ""}",
            publicFolder = album.source == Source.PUBLIC_LINK,
            modifier = Modifier
              .fillMaxWidth()
              .aspectRatio(1f)
              .testTag("${album.id}-cover")
              .clip(RoundedCornerShape(10.dp))
              .clickable {
                focusManager.clearFocus()
                keyboard?.hide()
                model.openAlbum(album)
              }
              .semantics {
                contentDescription = album.title
                role = Role.Button
                stateDescription = "Open album"
              },
            label = album.title,
            badge = if (model.shared(album)) "Shared" else null,
          )
        }
      }
      // The empty message waits for loading to finish, so a pending load never reads as an empty
      // library.
      if (albums.isEmpty() && !model.loading) {
        boxScope.EmptyLibrary("No matching albums")
      }
    }

    isDates && dateGroups == null -> with(boxScope) {
      CircularProgressIndicator(
        Modifier.align(Alignment.Center).testTag("gallery-date-loading"),
      )
    }

    else -> {
      val empty = "No photos available with the current access"
      when {
        // Only the year and month groupings use cards. Other date groupings fall through to the
        // plain grid, which still receives the groups.
        isDates && model.grouping in listOf(PhotoGrouping.YEARS, PhotoGrouping.MONTHS) -> {
          // dateGroups cannot be null here, because the spinner branch above takes isDates with
          // null groups. The fallback only satisfies the type.
          GalleryDateCards(model, dateGroups ?: emptyList(), gridState)
          if (dateGroups.isNullOrEmpty() && !model.loading) {
            boxScope.EmptyLibrary(
              if (model.query.isNotEmpty()) "No matching photos" else empty,
            )
          }
        }

        else -> {
          val photos = model.visible
          LazyVerticalGrid(
            GridCells.Fixed(model.columns),
            Modifier.fillMaxSize().testTag("gallery-photos"),
            gridState,
            PaddingValues(10.dp, 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
          ) {
            galleryLibraryPhotoGrid(isDates, dateGroups, photos, model, this)
          }
          if (photos.isEmpty() && !model.loading) {
            boxScope.EmptyLibrary(
              when {
                model.query.isNotEmpty() -> "No matching photos"
                // The query check comes first, so a search inside trash reports no matches rather
                // than an empty trash.
                model.tab == "trash" -> "Recently deleted is empty"
                else -> empty
              },
            )
          }
        }
      }
    }
  }
}
