/*
 * Downloads a bitmap through ImageCache and stores it in the memory cache under the given key. A
 * failed download returns null and caches nothing.
 */
package imageloader

internal class CacheBitmapCoroutine(
    private val url: String,
    private val width: Int?,
    private val height: Int?,
    private val cacheKey: String,
) {
    suspend operator fun invoke(): android.graphics.Bitmap? {
        val downloadedBitmap = ImageCache.downloadBitmap(url, width, height) ?: return null
        ImageCache.memoryCache.put(cacheKey, downloadedBitmap)
        return downloadedBitmap
    }
}
