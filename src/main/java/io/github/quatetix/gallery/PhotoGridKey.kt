/*
 * Maps a grid index to its photo's key through the supplied key function.
 */
package io.github.quatetix.gallery

class PhotoGridKey(
	private val key: (Photo) -> Any,
	private val items: List<Photo>,
): (Int) -> Any {
	override fun invoke(index: Int): Any = key(
		/* photo = */ items[index],
	)
}
