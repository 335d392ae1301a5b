/*
 * Adapts a per-photo content type lambda to the grid's index-based form.
 */
package io.github.quatetix.gallery

class PhotoGridContentType(
	private val contentType: (Photo) -> Any?,
	private val items: List<Photo>,
): (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
