// Stand-in for the maker's shared wallpaper module, which this project can't have: a small working
// replacement with only the member that Aurora Gallery calls.
package io.github.quatetix.shared.wallpaper

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Asks Android to use the picture as wallpaper (ACTION_ATTACH_DATA, the system's "Set as"),
 * with read access to the picture for the app that takes it.
 */
fun photoWallpaperIntent(context: Context, uri: Uri): Intent {
    val attach = Intent(Intent.ACTION_ATTACH_DATA)
        .setDataAndType(uri, context.contentResolver.getType(uri) ?: "image/*")
        .putExtra("mimeType", "image/*")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(attach, "Set as wallpaper")
}
