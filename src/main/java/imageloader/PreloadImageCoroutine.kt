/*
 * Warms the image cache for a URL before display, sizing the bitmap to the screen because no view
 * exists yet. It returns success on a memory-cache hit or a loaded bitmap, and failure otherwise.
 */
package imageloader

import android.app.Application
import java.io.IOException

internal class PreloadImageCoroutine(
    private val application: Application,
    private val url: String
) {
    suspend operator fun invoke(): Result<Unit> {
        ImageCache.initDiskCache(application, 50)
        val cacheKey = ImageCache.hashUrl(url)
        // Skips loading when the hashed key is already held in memory.
        if (ImageCache.memoryCache.get(cacheKey) != null) return Result.success(Unit)

        val displayMetrics = application.resources.displayMetrics
        val preparedBitmap = ImageCache.getOrLoadBitmap(
            url,
            cacheKey,
            displayMetrics.widthPixels,
            displayMetrics.heightPixels
        )

        return if (preparedBitmap != null) Result.success(Unit)
        else Result.failure(IOException("Failed to fetch/decode ad image: $url"))
    }
}
