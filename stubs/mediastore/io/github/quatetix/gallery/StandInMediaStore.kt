// Stand-in for the device's media store and its confirmation screen, which Robolectric doesn't
// have: a ContentProvider for MediaStore's authority, kept in SQLite, that serves the rows and
// picture files a run adds, and answers createTrashRequest with a PendingIntent. The run plays the
// user at the confirmation through answer().
package io.github.quatetix.gallery

import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.res.AssetFileDescriptor
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StandInMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val requests = mutableListOf<Pair<List<Uri>, Boolean>>()

    /** While set, every query fails as a media store that refuses the read would. */
    var unavailable = false

    /** While set, queries wait for it, as a slow media store would; reads counts the queries. */
    @Volatile var hold: java.util.concurrent.CountDownLatch? = null
    @Volatile var reads = 0

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, bucket_id TEXT, " +
                "bucket_display_name TEXT, datetaken INTEGER, date_modified INTEGER, _size INTEGER, width INTEGER, " +
                "height INTEGER, is_trashed INTEGER NOT NULL DEFAULT 0, date_expires INTEGER, duration INTEGER, " +
                "relative_path TEXT, mime_type TEXT, media_type INTEGER, _data TEXT)",
        )
        return true
    }

    /**
     * Adds a picture (or a video, whose file is its poster picture) of one colour, taken at
     * [taken] (epoch ms, 0 for none), and tells observers.
     */
    fun add(
        name: String,
        relativePath: String,
        taken: Long,
        color: Int,
        video: Boolean = false,
        trashed: Boolean = false,
        duration: Long = 0,
        modified: Long = taken / 1000,
        width: Int = 96,
        height: Int = 64,
    ): Uri {
        val file = File(context!!.cacheDir, "media-${System.nanoTime()}.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val folder = relativePath.trimEnd('/')
        val values = ContentValues().apply {
            put("_display_name", name)
            put("bucket_id", folder.lowercase().hashCode().toString())
            put("bucket_display_name", folder.substringAfterLast('/'))
            put("datetaken", taken.takeIf { it > 0 })
            put("date_modified", modified)
            put("_size", file.length())
            put("width", width)
            put("height", height)
            put("is_trashed", if (trashed) 1 else 0)
            put("date_expires", expiry(trashed))
            put("duration", duration)
            put("relative_path", relativePath)
            put("mime_type", if (video) "video/mp4" else "image/png")
            put("media_type", if (video) MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO else MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE)
            put("_data", file.path)
        }
        val uri = ContentUris.withAppendedId(collection(video), db.insert("files", null, values))
        notifyMedia()
        return uri
    }

    /** Moves items in or out of the trash as the system does once the user approves. */
    fun trash(uris: List<Uri>, trash: Boolean) {
        val values = ContentValues().apply {
            put("is_trashed", if (trash) 1 else 0)
            put("date_expires", expiry(trash))
        }
        uris.forEach { db.update("files", values, "_id = ?", arrayOf(it.lastPathSegment)) }
        notifyMedia()
    }

    /**
     * Plays the user at the system's confirmation of the activity's last request: an approval
     * applies the change and returns RESULT_OK, a refusal changes nothing and returns
     * RESULT_CANCELED.
     */
    fun answer(activity: Activity, approve: Boolean) {
        val (uris, trash) = requests.removeAt(requests.lastIndex)
        if (approve) trash(uris, trash)
        val request = shadowOf(activity).lastIntentSenderRequest
        shadowOf(activity).callOnActivityResult(
            request.requestCode,
            if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED,
            null,
        )
    }

    /** How many confirmations wait for the user. */
    val waiting get() = requests.size

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "create_trash_request" || extras == null) return super.call(method, arg, extras)
        val clip = extras.getParcelable("clip_data", ClipData::class.java)!!
        val values = extras.getParcelable("content_values", ContentValues::class.java)!!
        requests += List(clip.itemCount) { clip.getItemAt(it).uri } to (values.getAsInteger("is_trashed") == 1)
        val confirm = Intent("io.github.quatetix.gallery.CONFIRM_MEDIA_CHANGE").setPackage(context!!.packageName)
        val sender = PendingIntent.getActivity(context, requests.size, confirm, PendingIntent.FLAG_IMMUTABLE)
        return Bundle().apply { putParcelable("result", sender) }
    }

    override fun query(uri: Uri, projection: Array<String>?, queryArgs: Bundle?, cancellationSignal: CancellationSignal?): Cursor {
        reads++
        hold?.await()
        if (unavailable) throw SecurityException("The media store refused the read")
        val (where, values) = match(uri)
        when (queryArgs?.getInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_DEFAULT)) {
            MediaStore.MATCH_INCLUDE -> Unit
            MediaStore.MATCH_ONLY -> where += "is_trashed = 1"
            else -> where += "is_trashed = 0"
        }
        val limit = queryArgs?.getInt(ContentResolver.QUERY_ARG_LIMIT, 0)?.takeIf { it > 0 }
        return db.query(
            false, "files", projection, where.joinToString(" AND "), values.toTypedArray(), null, null,
            queryArgs?.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER), limit?.toString(), cancellationSignal,
        ).apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
        query(uri, projection, Bundle(), null)

    override fun getType(uri: Uri): String? = column(uri, "mime_type")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = column(uri, "_data") ?: throw FileNotFoundException("No item at $uri")
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Images open as themselves; a video opens as its poster picture, as its thumbnail. */
    override fun openTypedAssetFile(uri: Uri, mimeTypeFilter: String, opts: Bundle?, signal: CancellationSignal?) =
        AssetFileDescriptor(openFile(uri, "r"), 0, AssetFileDescriptor.UNKNOWN_LENGTH)

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    private fun column(uri: Uri, name: String): String? {
        val (where, values) = match(uri)
        return db.query("files", arrayOf(name), where.joinToString(" AND "), values.toTypedArray(), null, null, null).use {
            if (it.moveToFirst()) it.getString(0) else null
        }
    }

    /** content://media/external/{images|video}/media[/id] */
    private fun match(uri: Uri): Pair<MutableList<String>, MutableList<String>> {
        val where = mutableListOf<String>()
        val values = mutableListOf<String>()
        when (uri.pathSegments.getOrNull(1)) {
            "images" -> where += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE}"
            "video" -> where += "media_type = ${MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO}"
        }
        uri.pathSegments.getOrNull(3)?.let {
            where += "_id = ?"
            values += it
        }
        return where to values
    }

    /** Trashed items may be recovered for 30 days; the media store keeps that deadline in seconds. */
    private fun expiry(trashed: Boolean) = if (trashed) System.currentTimeMillis() / 1000 + 30 * 86_400 else null

    private fun collection(video: Boolean) =
        if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
        else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)

    private fun notifyMedia() = context!!.contentResolver.notifyChange(Uri.parse("content://media/external"), null)

    companion object {
        /**
         * Registers a new, empty stand-in for MediaStore's authority. Robolectric's native image
         * decoder initialises itself on first use, and first uses racing on the app's decode
         * threads can deadlock with the garbage collector, so one picture is decoded here first.
         */
        fun install(): StandInMediaStore {
            val store = Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY)
            val file = File(store.context!!.cacheDir, "warm-up.png")
            file.outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            ImageDecoder.decodeBitmap(ImageDecoder.createSource {
                AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH)
            })
            return store
        }
    }
}
