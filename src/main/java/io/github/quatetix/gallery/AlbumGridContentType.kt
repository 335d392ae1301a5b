/*
 * Adapts a per-album content type lambda to the grid's index-based form.
 */
package io.github.quatetix.gallery

class AlbumGridContentType(
	private val contentType: (Album) -> Any?,
	private val items: List<Album>,
): (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
