/*
 * Forwards a toggle's new value to the model's hideAppAssets setting.
 */
package io.github.quatetix.gallery

private class GallerySettingsHideAppAssets(private val model: GalleryModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = model.hideAppAssets(enabled)
}
