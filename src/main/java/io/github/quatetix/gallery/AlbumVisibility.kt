package io.github.quatetix.gallery

/**
 * True for folders that look like app-owned content rather than user media:
 * hidden folders, Android/data and Android/obb, cache or resource folders, and
 * icon, sticker or watch-face folders. [albumIncluded] lets explicitly
 * included albums through anyway.
 */
fun appAssetFolder(path: String): Boolean {
    // Backslashes become slashes and case is folded, so Windows-style or mixed-case paths match
    // the same rules.
    val parts = path.replace('\\', '/').split('/').filter { it.isNotBlank() }.map(String::lowercase)
    // Any dot-prefixed segment hides the whole path, at any depth.
    if (parts.any { it.startsWith('.') }) return true
    val head = parts.take(2)
    // Only a leading "Android/data" or "Android/obb" counts; the same names deeper down do not.
    if (head.size == 2 && head[0] == "android" && head[1] in setOf("data", "obb")) return true
    if (parts.any {
            it in setOf(
                "cache", "caches", "tmp", "temp", "thumbnails", "thumbs",
                "assets", "resources", "res",
            )
        }
    ) return true
    // For "DCIM/Stickers/a" the public root is skipped, so "stickers" is the first directory and
    // stays visible.
    val afterPublicRoot =
        if (parts.firstOrNull() in setOf("dcim", "pictures", "movies", "download", "downloads")) {
            parts.drop(1)
        } else parts
    // Asset folder names only count below the first directory (after any
    // public root), so a top-level album named e.g. "stickers" stays visible.
    val rest = afterPublicRoot.drop(1)
    if (rest.isEmpty()) return false
    return rest.any {
        it in setOf(
            "icon", "icons", "avatar", "avatars", "background", "backgrounds",
            "sticker", "stickers", "emoji", "emojis",
            "watchface", "watchfaces", "watch_face", "watch_faces",
        )
    }
}

/**
 * Hidden always wins over included; included only bypasses the asset-folder check.
 */
fun albumIncluded(
    photo: Photo,
    hideAssets: Boolean,
    hidden: Set<String>,
    included: Set<String>,
): Boolean = photo.albumId !in hidden &&
    (photo.albumId in included || !hideAssets || !appAssetFolder(photo.relativePath))
