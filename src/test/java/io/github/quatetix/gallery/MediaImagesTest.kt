/*
 * Tests MediaImages with a decoder that counts its calls, records its CancellationSignal and
 * blocks on gate. This lets a test keep a decode running while it loads again, invalidates or
 * cancels. started opens on the first decode, telling the test the decode is under way; counting
 * gate down lets it finish with an edge × edge bitmap.
 */
package io.github.quatetix.gallery

import android.graphics.Bitmap
import android.net.Uri
import android.os.CancellationSignal
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MediaImages' cache, shared loads, invalidation and cancellation, with a decoder the test controls. */
@RunWith(RobolectricTestRunner::class)
class MediaImagesTest {
    private val decodes = AtomicInteger()
    private val started = CountDownLatch(1)
    /**
     * Count 0 lets decodes through at once until a test sets a closed latch.
     */
    private var gate = CountDownLatch(0)
    private var signal: CancellationSignal? = null
    private val images = MediaImages(ApplicationProvider.getApplicationContext()) { _, edge, cancel ->
        decodes.incrementAndGet()
        signal = cancel
        started.countDown()
        gate.await(10, TimeUnit.SECONDS)
        Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888)
    }
    /**
     * Positional: date 1, size 2, width 3, height 4; changing any of them changes imageKey.
     */
    private val photo = Photo(Uri.parse("content://media/external/images/media/1"), "a.png", "a", "A", 1, 2, 3, 4, false)

    @After
    fun close() = images.close()

    @Test
    fun concurrentLoadsShareOneDecodeAndTheCacheServesTheNext() = runBlocking {
        gate = CountDownLatch(1)
        val loads = List(3) { async(kotlinx.coroutines.Dispatchers.IO) { images.load(photo, 256) } }
        started.await(10, TimeUnit.SECONDS)
        gate.countDown()
        val bitmaps = loads.awaitAll()
        assertEquals(1, decodes.get())
        assertTrue(bitmaps.all { it === bitmaps[0] })
        assertSame(bitmaps[0], images.cached(photo, 256))
        // Size 9 changes imageKey, so the same uri misses the cache.
        assertNull(images.cached(photo.copy(size = 9), 256))
        // Retaining nothing evicts the entry.
        images.retain(emptyList())
        assertNull(images.cached(photo, 256))
    }

    @Test
    fun aDecodeThatStartedBeforeInvalidationIsNotCached() = runBlocking {
        gate = CountDownLatch(1)
        val load = async(kotlinx.coroutines.Dispatchers.IO) { runCatching { images.load(photo, 2048) } }
        started.await(10, TimeUnit.SECONDS)
        images.invalidate()
        gate.countDown()
        assertTrue(load.await().exceptionOrNull() is CancellationException)
        assertNull(images.cached(photo, 2048))
        assertNull(images.sourceSize(photo))
        // gate is already open, so this load decodes at once, and its 2048-pixel bitmap sets the
        // source size.
        assertNotNull(images.load(photo, 2048))
        assertEquals(2048, images.sourceSize(photo)!!.width)
    }

    @Test
    fun cancellingALoadCancelsItsDecode() = runBlocking {
        gate = CountDownLatch(1)
        val load = async(kotlinx.coroutines.Dispatchers.IO) { images.load(photo, 256) }
        started.await(10, TimeUnit.SECONDS)
        // Cancelling the coroutine must cancel the signal while the decoder is still blocked.
        load.cancel()
        assertTrue(signal!!.isCanceled)
        gate.countDown()
        // The released decode leaves nothing cached.
        assertNull(images.cached(photo, 256))
    }
}
