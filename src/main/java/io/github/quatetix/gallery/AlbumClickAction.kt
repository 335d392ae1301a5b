/*
 * Handles an album click: it clears focus, hides the software keyboard if there is one, then
 * passes the album's id to the model.
 */
package io.github.quatetix.gallery

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class AlbumClickAction(
	private val focus: FocusManager,
	private val keyboard: SoftwareKeyboardController?,
	private val model: GalleryModel,
	private val album: Album,
): () -> Unit {
	override fun invoke() {
		focus.clearFocus()
		keyboard?.hide()
		model.album(album.id)
	}
}
