/*
 * Loads photo bitmaps through suspending calls and decodes them on one of two fixed thread pools.
 * Edges up to THUMB_LIMIT use the content resolver's thumbnail path, larger edges use ImageDecoder
 * scaled to the edge, and an injected decode function replaces both when given. Results land in
 * two byte-budgeted LRU caches split at THUMB_LIMIT, and full-size decodes also record source
 * dimensions. Per-key gates serialize loads of the same photo and edge, so a later caller can hit
 * what the first one cached. Bumping the generation in invalidate makes in-flight decodes fail
 * instead of caching stale bitmaps.
 */
package io.github.quatetix.gallery

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.CancellationSignal
import android.util.LruCache
import android.util.Size

import java.util.concurrent.CancellationException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MediaImages(
    private val context: Context,
    private val decode: ((Uri, Int, CancellationSignal) -> Bitmap)? = null,
) : AutoCloseable {
    /**
     * Captured when a decode is submitted and compared before caching, so an invalidate in between
     * turns the finished decode into a CancellationException.
     */
    @Volatile private var generation = 0
    /**
     * Core and maximum sizes match and the queue is unbounded, so surplus requests wait in the
     * queue instead of adding threads.
     */
    private val thumbnails = ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
    private val viewers = ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, LinkedBlockingQueue())
    /**
     * Budgets are in bytes because Cache.sizeOf reports allocationByteCount: 24 MiB for edges up
     * to 512 and 48 MiB above.
     */
    private val cache = Cache(24 * 1024 * 1024)
    private val fullCache = Cache(48 * 1024 * 1024)
    private val sourceSizes = LruCache<String, Size>(128)
    /**
     * Guarded by synchronized(gates); an entry lives only while its users count is above zero.
     */
    private val gates = hashMapOf<String, Gate>()

    // Returns dimensions already known from a successful load, or null.
    fun sourceSize(photo: Photo): Size? = sourceSizes[photo.imageKey]

    // Non-suspending read of what an earlier load already decoded for this key. External photos are
    // never cached, so there is nothing to read back for them.
    fun cached(photo: Photo, edge: Int = THUMB_SIZE): Bitmap? =
        if (photo.albumId == ALBUM_EXTERNAL) null else (if (edge <= THUMB_LIMIT) cache else fullCache)[key(photo, edge)]

    private fun key(photo: Photo, edge: Int) = "${photo.imageKey}:$edge"

    suspend fun load(photo: Photo, edge: Int = THUMB_SIZE): Bitmap {
        if (photo.albumId == ALBUM_EXTERNAL) return load(photo.uri, edge, null, photo.imageKey)
        val storageKey = key(photo, edge)
        // The count rises under the same lock that creates the gate, so the finally block cannot
        // drop a gate another caller has just taken.
        val gate = synchronized(gates) { gates.getOrPut(storageKey) { Gate() }.also { it.users++ } }
        try {
            gate.mutex.withLock { return load(photo.uri, edge, storageKey, photo.imageKey) }
        } finally {
            synchronized(gates) { if (--gate.users == 0) gates.remove(storageKey) }
        }
    }

    suspend fun load(uri: Uri, full: Boolean = false): Bitmap =
        load(uri, if (full) PHOTO_SIZE else THUMB_SIZE, null, null)

    private suspend fun load(uri: Uri, edge: Int, key: String?, sizeKey: String?): Bitmap = suspendCancellableCoroutine { waiter ->
        val store = if (edge <= THUMB_LIMIT) cache else fullCache
        // Thumbnails never need source sizes; full-size hits are reused only once their source size is known.
        val cachedBitmap = key?.takeIf { sizeKey == null || edge <= THUMB_LIMIT || sourceSizes[sizeKey] != null }?.let(store::get)
        if (cachedBitmap != null) {
            waiter.resume(cachedBitmap)
            return@suspendCancellableCoroutine
        }
        val started = generation
        val cancellation = CancellationSignal()
        val executor = if (edge <= THUMB_LIMIT) thumbnails else viewers
        val job = executor.submit(Runnable {
            try {
                cancellation.throwIfCanceled()
                var sourceSize: Size? = null
                val decoded = decode?.invoke(uri, edge, cancellation)
                    ?: if (edge <= THUMB_LIMIT) context.contentResolver.loadThumbnail(uri, Size(edge, edge), cancellation)
                    else
                        ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
                            sourceSize = info.size
                            // With a 6000x4000 source and edge 4096, scale is about 0.6827 and the
                            // target is 4096x2730. Sources smaller than the edge keep scale 1 and
                            // are never enlarged.
                            val scale = (edge.toFloat() / maxOf(info.size.width, info.size.height)).coerceAtMost(1f)
                            decoder.setTargetSize(
                                (info.size.width * scale).toInt().coerceAtLeast(1),
                                (info.size.height * scale).toInt().coerceAtLeast(1),
                            )
                        }
                // The injected decoder reports no source info, so the decoded dimensions stand in
                // for it.
                if (decode != null && edge > THUMB_LIMIT) sourceSize = Size(decoded.width, decoded.height)
                // CancellationSignal doesn't guarantee interruption once work has begun. Invalidation must win
                // if the decode finishes first, and a cancelled decode must fail rather than enter cache.
                if (!waiter.isActive) return@Runnable
                cancellation.throwIfCanceled()
                if (started != generation) throw CancellationException("Photo access changed")
                if (sizeKey != null) sourceSize?.let { sourceSizes.put(sizeKey, it) }
                if (key != null) store.put(key, decoded)
                waiter.resume(decoded)
            } catch (error: Exception) {
                // Checking isActive avoids resuming a continuation that cancellation has already
                // completed.
                if (waiter.isActive) waiter.resumeWithException(error)
            }
        })
        // Signals the decoder, interrupts a running task and removes a queued one so it never
        // starts.
        waiter.invokeOnCancellation {
            cancellation.cancel()
            job.cancel(true)
            executor.remove(job as Runnable)
        }
    }

    fun retain(photos: List<Photo>) {
        val keys = photos.map { it.imageKey }.toHashSet()
        sourceSizes.snapshot().keys.filterNot(keys::contains).forEach(sourceSizes::remove)
        listOf(cache, fullCache).forEach { store ->
            store.snapshot().keys.filterNot { it.substringBeforeLast(':') in keys }.forEach(store::remove)
        }
    }

    fun invalidate() {
        generation++
        cache.evictAll()
        fullCache.evictAll()
        sourceSizes.evictAll()
    }

    override fun close() {
        // Invalidating first means a decode that finishes during shutdown fails its generation
        // check instead of caching.
        invalidate()
        thumbnails.shutdownNow()
        viewers.shutdownNow()
    }

    private class Cache(bytes: Int) : LruCache<String, Bitmap>(bytes) {
        override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount
    }

    /**
     * Holds the per-key mutex together with the number of callers waiting on or holding it.
     */
    private class Gate(val mutex: Mutex = Mutex(), var users: Int = 0)

    private companion object {
        const val THUMB_SIZE = 256
        const val THUMB_LIMIT = 512
        const val PHOTO_SIZE = 4096
        const val ALBUM_EXTERNAL = "external"
    }
}
