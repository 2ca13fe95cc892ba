package advertising

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Caches the Google Advertising ID after the first lookup that yields an ID;
 * results without an ID are not cached.
 * Concurrent callers serialize on a mutex and never trigger overlapping
 * lookups.
 */
object AdvertisingIdProvider {
    val UNAVAILABLE = AdvertisingIdInfo(id = null, isLimitAdTrackingEnabled = false)

    private val mutex = Mutex()

    /**
     * Volatile so the unlocked fast-path read sees a value stored under the mutex by another
     * thread.
     */
    @Volatile
    private var cachedInfo: AdvertisingIdInfo? = null

    suspend fun fetchAdvertisingIdInfo(context: Context): AdvertisingIdInfo {
        // Fast path — already cached, no syncing needed.
        cachedInfo?.let { return it }

        // Serialize lookups so only one runs at a time.
        return mutex.withLock {
            // Double-check after acquiring lock — another caller may have populated it.
            cachedInfo?.let { return it }

            val appContext = context.applicationContext
            // Waiting callers suspend on the mutex while this blocking lookup runs on IO.
            val info = withContext(Dispatchers.IO) {
                AdvertisingIdFetcher(appContext).fetch()
            }

            // Only cache results that carry an ID.
            if (info.id != null) {
                // Limited-tracking and failure results stay uncached, so every later call repeats
                // the lookup.
                cachedInfo = info
            }

            info
        }
    }
}
