package advertising

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.obderio.cyrelin.CyreLinManager
import java.util.concurrent.CancellationException

/**
 * Retrieves the Google Advertising ID via Play Services.
 *
 * Blocking call to Play Services — run it off the main thread.
 * Returns [AdvertisingIdProvider.UNAVAILABLE] on any failure.
 */
internal class AdvertisingIdFetcher(private val context: Context) {

    /**
     * Performs the lookup on the calling thread; the caller switches to Dispatchers.IO.
     */
    suspend fun fetch(): AdvertisingIdInfo {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (info.isLimitAdTrackingEnabled) {
                // With limited ad tracking the ID is dropped, even if Play Services returned one.
                AdvertisingIdInfo(id = null, isLimitAdTrackingEnabled = true)
            } else {
                // Blank strings also become null, so callers never receive an empty id.
                val id = info.id?.takeIf { it.isNotBlank() && it != ZERO_FILLED_GUID }
                AdvertisingIdInfo(id = id, isLimitAdTrackingEnabled = false)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate so the coroutine stops. Without this, the broad
            // Exception catch below would turn it into UNAVAILABLE.
            throw e
        } catch (e: Exception) {
            // Any other failure is logged in debug mode and reported as unavailable.
            val msg = "Advertising ID unavailable (${e.javaClass.simpleName})"
            if (CyreLinManager.getConfig()?.debugMode == true) {
                Log.d("CyreLin", msg)
            }
            AdvertisingIdProvider.UNAVAILABLE
        }
    }

    companion object {
        // An all-zero ID is treated as no ID.
        private const val ZERO_FILLED_GUID = "00000000-0000-0000-0000-000000000000"
    }
}
