package video

import android.app.Application
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Small disk cache for CyreLin video ads.
 *
 * Downloads are de-duplicated: if two callers ask for the same URL at the same time, the second call
 * waits (non-blocking) for the in-flight download instead of downloading the file twice. Downloads
 * are streamed to disk (never buffered whole in memory) and written to a `.tmp` file that is renamed
 * into place only on success, so partial/failed downloads never leave a corrupt file in the cache.
 *
 * On Android, the cache directory is set automatically the first time [fetchVideo] is called — no
 * manual setup needed.
 */
internal object VideoCache {

    /**
     * This field is read outside the lock on init's fast path, so it must be volatile for the
     * double-checked check to see writes made under the lock.
     */
    @Volatile
    private var initialized = false
    /**
     * This is only assigned inside init. fetchVideo calls init first, because reading it before
     * then throws.
     */
    internal lateinit var cacheDir: File

    /**
     * The default is 100 MB (100 × 1024 × 1024); init overwrites it.
     */
    @Volatile
    private var maxCacheBytes: Long = 104857600L

    // Dedicated client with explicit timeouts.
    private lateinit var client: OkHttpClient

    /**
     * This lock serializes init and shutdown, so only one of them rebuilds or tears down the
     * client at a time.
     */
    private val lock = Any()

    // Separate supervisor scope for downloads; its handler logs unexpected failures.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + DownloadExceptionHandler(CoroutineExceptionHandler.Key)
    )

    // One shared Deferred per cache key so concurrent callers of the same URL don't each download it.
    internal val inFlight = ConcurrentHashMap<String, Deferred<File>>()

    /**
     * Sets up the cache directory, size cap and HTTP client. Called automatically from [fetchVideo];
     * once initialized, later calls do nothing until [shutdown].
     */
    internal fun init(context: Application, maxSizeMb: Int) {
        if (initialized) return
        synchronized(lock) {
            if (!initialized) {
                cacheDir = File(context.applicationContext.cacheDir, "magnet_video_cache").apply { mkdirs() }
                // Values of zero or below become 1 MB. The value is converted to Long before
                // multiplying, so 4096 MB gives 4,294,967,296 instead of overflowing Int.
                maxCacheBytes = maxSizeMb.coerceAtLeast(1).toLong() * 1024L * 1024L
                client = OkHttpClient.Builder()
                    .connectTimeout(15L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true)
                    .build()
                // This is set last, so a fast-path reader that sees true also sees cacheDir,
                // maxCacheBytes and client.
                initialized = true
            }
        }
    }

    /** Cancels running downloads, releases the HTTP client's resources and forgets in-flight downloads. */
    internal fun shutdown() {
        synchronized(lock) {
            if (initialized) {
                client.dispatcher.cancelAll()
                client.dispatcher.executorService.shutdown()
                client.connectionPool.evictAll()
                // In-flight entries are cleared so that, after a later init, callers don't await
                // downloads from the cancelled client.
                inFlight.clear()
                initialized = false
            }
        }
    }

    /**
     * Returns the cached file for [videoUrl], downloading it first if needed. The
     * cache directory is set up automatically on first use - no explicit [init] call needed.
     * Network/IO problems are returned as [Result.failure] rather than thrown.
     */
    internal suspend fun fetchVideo(context: Application, videoUrl: String): Result<File> = withContext(Dispatchers.IO) {
        // The size cap only takes effect on the first call; later calls return early until
        // shutdown.
        init(context, 100)
        val key = cacheKey(videoUrl)
        val finalFile = File(cacheDir, key)

        // A zero-length file counts as missing and is downloaded again.
        if (finalFile.exists() && finalFile.length() > 0) {
            return@withContext Result.success(finalFile)
        }

        // De-duplicate concurrent downloads of the same URL.
        val deferred = inFlight.getOrPut(key) {
            // The download runs in this object's scope, not the caller's. Cancelling one waiter
            // therefore doesn't cancel the download shared with the others.
            scope.async { download(videoUrl, finalFile) }
        }

        try {
            Result.success(deferred.await())
        } catch (e: CancellationException) {
            // Respect cancellation rather than converting it into a download failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            // Removing the entry even on failure lets the next call retry. After success, the
            // exists check above short-circuits instead.
            inFlight.remove(key)
        }
    }

    /** Deletes finished cache files in [OldestFirstComparator] order until the cache is within its
     * size cap. `.tmp` files of running downloads are skipped. */
    private fun trimCache() {
        try {
            // listFiles returns null if the directory can't be read; trimming is then skipped.
            val files = cacheDir.listFiles { file -> isFinishedFile(file) } ?: return
            var totalSize = files.sumOf { it.length() }
            if (totalSize <= maxCacheBytes) return

            val oldestFirst = files.sortedWith(OldestFirstComparator())
            for (file in oldestFirst) {
                // With a 100 MB cap and 130 MB total, files are deleted in order only until the
                // total drops to 100 MB or less.
                if (totalSize <= maxCacheBytes) break
                totalSize -= file.length()
                file.delete()
            }
        } catch (e: Exception) {
            // Trimming is best-effort; a failure here shouldn't surface as a download failure.
            Log.e("CyreLin", "Error trimming video cache", e)
        }
    }

    /** Returns true for finished cache files (not in-flight `.tmp` download files). */
    private fun isFinishedFile(file: File) = file.isFile && !file.name.endsWith(".tmp")

    /** Stable, filesystem-safe cache key for a URL (query string ignored). */
    private fun cacheKey(url: String): String {
        // Dropping the query makes URLs that differ only in their query string share one cache
        // file.
        val cleanUrl = url.substringBefore("?")
        // A SHA-256 digest is 32 bytes, which becomes a 64-character hex file name with no path
        // separators.
        val digest = MessageDigest.getInstance("SHA-256").digest(cleanUrl.toByteArray())
        return digest.joinToString("") { HexByteFormatter(it) }
    }

    /**
     * Downloads [url] into [finalFile], streaming to a `.tmp` file first so a partial/failed
     * download never leaves a corrupt file in the cache; only a fully-downloaded file is renamed
     * into place. Runs [trimCache] after writing so the cache stays under its size cap.
     */
    @Throws(IOException::class)
    private fun download(url: String, finalFile: File): File {
        val request = Request.Builder().url(url).build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code} while downloading video: $url")
            }
            val body = response.body
                ?: throw IOException("Empty video response body: $url")

            // Refuse up front when the server declares a size above the cap.
            val declaredSize = body.contentLength()
            // A length of -1 (undeclared) passes this check; copyStream enforces the cap while
            // streaming.
            if (declaredSize > MaxVideoSizeBytes) {
                throw IOException(
                    "Video at $url declares $declaredSize bytes, exceeding the " +
                        "$MaxVideoSizeBytes byte cap; refusing to download"
                )
            }

            // contentLength() is -1 when the server doesn't declare a size;
            // assume the worst case (the size cap) then.
            val estimatedSize = if (declaredSize > 0) declaredSize else
                MaxVideoSizeBytes
            // usableSpace returns 0 (not an error) if the query itself fails, so a
            // non-positive value is treated as "unknown" rather than "no space available".
            val availableSpace = finalFile.parentFile?.usableSpace ?: 0L
            if (availableSpace > 0 && availableSpace < estimatedSize) {
                throw IOException(
                    "Not enough free disk space to download video (have $availableSpace bytes, " +
                        "need up to $estimatedSize): $url"
                )
            }

            // The temp file is created in the cache directory, so renameTo stays on one
            // filesystem. Its unique name keeps concurrent downloads apart, and its .tmp suffix
            // keeps trimCache from deleting it mid-write.
            val tempFile = File.createTempFile("video_", ".tmp", finalFile.parentFile)
            try {
                copyStream(body.byteStream(), tempFile)
            } catch (e: Exception) {
                // The partial file is removed before rethrowing, so no leftover temp file counts
                // toward the cache.
                tempFile.delete()
                throw e
            }

            // renameTo reports failure by returning false rather than throwing.
            if (!tempFile.renameTo(finalFile)) {
                tempFile.delete()
                throw IOException("Failed to finalize downloaded video for $url")
            }
        }

        // Trimming runs after the response is closed and the new file is in place.
        trimCache()
        return finalFile
    }

    /** Streams [input] to [output], aborting if more than [MaxVideoSizeBytes] arrive, whatever
     * Content-Length declared. The caller deletes [output] on failure. */
    @Throws(IOException::class)
    private fun copyStream(input: InputStream, output: File) {
        var totalWritten = 0L
        FileOutputStream(output).use { out ->
            val buffer = ByteArray(DownloadBufferSizeBytes)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                totalWritten += read
                // The size is checked before writing, so at most MaxVideoSizeBytes bytes reach the
                // file. With a 104,857,600 cap, a read reaching 104,857,601 throws.
                if (totalWritten > MaxVideoSizeBytes) {
                    throw IOException(
                        "Video exceeds max allowed size of $MaxVideoSizeBytes bytes"
                    )
                }
                out.write(buffer, 0, read)
            }
        }
    }

    /** Largest video, in bytes, that is downloaded into the cache. */
    private const val MaxVideoSizeBytes = 104857600L

    /** Read/write chunk size for [copyStream]'s streaming download-to-disk loop. */
    private const val DownloadBufferSizeBytes = 8192
}
