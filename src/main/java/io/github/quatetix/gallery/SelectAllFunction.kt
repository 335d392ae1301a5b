/*
 * Zero-argument callback that asks the model to select all.
 */
package io.github.quatetix.gallery

internal class SelectAllFunction(
	private val model: GalleryModel,
): () -> Unit {
	override fun invoke() {
		model.selectAll()
	}
}
