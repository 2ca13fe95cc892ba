/*
 * Loads ad images through two cache levels. getOrLoadBitmap checks the bitmap memory cache by key
 * before it runs CacheBitmapCoroutine. downloadBitmap reads bytes from the disk cache, or fetches
 * them with OkHttp and stores them. The disk cache is used only between initDiskCache and
 * releaseCache; while diskDir is null, every image is fetched and nothing is written. loadInto
 * runs a LoadImageCoroutine on the IO scope, and the trim methods shrink the memory cache under
 * pressure.
 */
package imageloader

import android.app.Application
import android.content.ComponentCallbacks2
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.widget.ImageView
import ads.listener.ContentLoadedAction
import ads.listener.ImageErrorAction
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import video.OldestFirstComparator

/**
 * Ad images: decoded bitmaps in a memory cache sized to an eighth of the heap, their downloaded
 * bytes in a disk cache under the app's cache directory, and the loader that fills both.
 */
internal object ImageCache {

    /**
     * Capped so that it fits the Int that BitmapCache takes; with a maxMemory of 512 MiB the value
     * is 67 108 864.
     */
    val memoryCache = BitmapCache((Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    /**
     * Null before initDiskCache and after releaseCache; Volatile so that IO threads see the
     * change.
     */
    @Volatile
    private var diskDir: File? = null

    /**
     * 50 MiB until initDiskCache sets the configured size.
     */
    @Volatile
    private var maxDiskBytes: Long = 50L * 1024 * 1024

    private val client = OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * SupervisorJob keeps one failed load from cancelling the others; Dispatchers.IO suits loads
     * that block on the network and on files.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Sets the disk cache's folder and size cap; later calls do nothing until [releaseCache]. */
    @Synchronized
    fun initDiskCache(application: Application, sizeMb: Int) {
        if (diskDir != null) return
        diskDir = File(application.cacheDir, "magnet_image_cache").apply { mkdirs() }
        // A size of 0 or less becomes 1 MiB; a size of 20 gives 20 971 520 bytes.
        maxDiskBytes = sizeMb.coerceAtLeast(1).toLong() * 1024L * 1024L
    }

    fun clearMemory() {
        memoryCache.evictAll()
    }

    /** Empties the memory cache and forgets the disk cache's folder; its files stay for a later init. */
    @Synchronized
    fun releaseCache() {
        memoryCache.evictAll()
        diskDir = null
    }

    /** Under moderate pressure or worse the memory cache is emptied; below that it is halved. */
    fun trimMemory(level: Int) {
        @Suppress("DEPRECATION")
        if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
            memoryCache.evictAll()
        } else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) {
            // Trims to half of the maximum size, not half of the current use, so a cache already
            // below that keeps everything.
            memoryCache.trimToSize(memoryCache.maxSize() / 2)
        }
    }

    /** SHA-256 of the URL as 64 hex characters, usable as a file name. */
    fun hashUrl(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { ByteToHex(it) }

    /**
     * Runs PreloadImageCoroutine directly in the caller's coroutine.
     */
    suspend fun preloadImage(application: Application, url: String): Result<Unit> =
        PreloadImageCoroutine(application, url)()

    /**
     * A memory hit is returned at once; only a miss runs CacheBitmapCoroutine, which receives the
     * key.
     */
    suspend fun getOrLoadBitmap(url: String, cacheKey: String, width: Int?, height: Int?): Bitmap? =
        memoryCache.get(cacheKey) ?: CacheBitmapCoroutine(url, width, height, cacheKey)()

    /** Starts loading [url] into [imageView]; the actions run on the main thread. */
    fun loadInto(imageView: ImageView, url: String, onError: ImageErrorAction, onSuccess: ContentLoadedAction): Job =
        scope.launch { LoadImageCoroutine(url, hashUrl(url), imageView, onError, onSuccess)(this) }

    /**
     * Decodes the image from the disk cache, downloading it there first when missing, scaled down
     * by powers of two toward [width] x [height]. Any failure is logged and gives null.
     */
    suspend fun downloadBitmap(url: String, width: Int?, height: Int?): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // Disk first. A fetched image is written to the disk cache before decoding, so even a
            // download that does not decode is kept.
            val bytes = cachedBytes(url) ?: fetch(url).also { store(url, it) }
            // This first decode reads only the dimensions and allocates no pixels.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            var sample = 1
            if (width != null && height != null) {
                // sample doubles while both sides would still reach the target after halving
                // again. For a 2000x1500 image and 400x300 this gives 4 (500x375), because 8 would
                // give 250x187.
                while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) sample *= 2
            }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: throw ImageLoadException("Undecodable image: $url")
        } catch (e: IOException) {
            Log.e("CyreLin", "Failed to load ad image $url", e)
            null
        }
    }

    /**
     * Runs synchronously on the calling IO thread; use closes the response on every path.
     */
    private fun fetch(url: String): ByteArray =
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw ImageLoadException("HTTP ${response.code} while downloading image: $url")
            response.body?.bytes() ?: throw ImageLoadException("Empty image response body: $url")
        }

    /**
     * A missing file has length 0, so a missing file and an empty one both count as not cached.
     */
    private fun cachedBytes(url: String): ByteArray? =
        diskDir?.let { File(it, hashUrl(url)) }?.takeIf { it.length() > 0 }?.readBytes()

    // Writes the bytes, then deletes the oldest files until the folder is within its cap.
    private fun store(url: String, bytes: ByteArray) {
        // Nothing is written while the disk cache is not initialised.
        val dir = diskDir ?: return
        try {
            File(dir, hashUrl(url)).writeBytes(bytes)
            // Oldest first by last modification, so eviction removes the files written longest
            // ago.
            val files = dir.listFiles()?.sortedWith(OldestFirstComparator()) ?: return
            var total = files.sumOf { it.length() }
            for (file in files) {
                // Deletes until the running total is within the cap; a single file larger than the
                // cap is deleted too, even the one just written.
                if (total <= maxDiskBytes) break
                total -= file.length()
                file.delete()
            }
        } catch (e: IOException) {
            Log.e("CyreLin", "Failed to write ad image to the disk cache", e)
        }
    }
}
