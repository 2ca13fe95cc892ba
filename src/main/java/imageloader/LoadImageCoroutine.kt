/*
 * Loads a bitmap for an ImageView through ImageCache, using the view's current size as the target.
 * On the main thread it then shows the bitmap and calls onSuccess, or reports failure through
 * onError. Both callbacks are skipped once the given scope is no longer active.
 */
package imageloader

import android.widget.ImageView
import ads.listener.ContentLoadedAction
import ads.listener.ImageErrorAction
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

internal class LoadImageCoroutine(
    private val url: String,
    private val cacheKey: String,
    private val imageView: ImageView,
    private val onError: ImageErrorAction,
    private val onSuccess: ContentLoadedAction,
)
{
    suspend operator fun invoke(coroutineScope: CoroutineScope) {
        val bitmap =
            try {
                // A view that has not been laid out yet reports 0, which becomes null here.
                val finalWidth = imageView.width.takeIf { it > 0 }
                val finalHeight = imageView.height.takeIf { it > 0 }
                ImageCache.getOrLoadBitmap(
                    url,
                    cacheKey,
                    finalWidth,
                    finalHeight,
                )
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (coroutineScope.isActive) {
                    withContext(Dispatchers.Main) {
                        onError(error)
                    }
                }
                return
            }

        if (!coroutineScope.isActive) return
        withContext(Dispatchers.Main) {
            if (bitmap != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY)
                imageView.setImageBitmap(bitmap)
                onSuccess()
            } else {
                // A null result from the cache is reported as an IOException.
                onError(IOException("Failed to load ad image: $url"))
            }
        }
    }
}
