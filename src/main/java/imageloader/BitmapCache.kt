/*
 * LRU bitmap cache that weighs each entry by its byte count, so maxSize is a byte budget.
 */
package imageloader

import android.graphics.Bitmap
import android.util.LruCache

class BitmapCache(maxSize: Int) : LruCache<String, Bitmap>(maxSize) {
    override fun sizeOf(key: String, value: Bitmap): Int {
        return value.byteCount
    }
}
