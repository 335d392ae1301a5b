package io.github.quatetix.gallery

// Default content type for album grid items: none
object AlbumGridNoKey: (Any?) -> Any? {
	/**
	 * Ignores its argument, so every item shares the null content type.
	 */
	override fun invoke(item: Any?): Any? = null
}
