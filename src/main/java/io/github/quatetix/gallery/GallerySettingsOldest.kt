/*
 * Forwards a toggle's new value to the model's oldest setting.
 */
package io.github.quatetix.gallery

private class GallerySettingsOldest(private val model: GalleryModel) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = model.oldest(enabled)
}
