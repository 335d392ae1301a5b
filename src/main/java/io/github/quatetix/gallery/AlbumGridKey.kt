/*
 * Maps a grid index to its album's key through the supplied key function.
 */
package io.github.quatetix.gallery

class AlbumGridKey(
	private val key: (Album) -> Any,
	private val items: List<Album>,
): (Int) -> Any {
	override fun invoke(index: Int): Any = key(
		/* album = */ items[index],
	)
}
