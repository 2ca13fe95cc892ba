package ads.network

import android.util.Log
import java.util.concurrent.CancellationException
import okhttp3.Request

/**
 * Sends a GET request to an ad's click-tracking URL through the client's retry
 * handling; failures other than cancellation are logged.
 */
internal class ClickTrackingTask(
    private val clickUrl: String,
    private val client: CyreLinClient
) {
    suspend operator fun invoke() {
        try {
            // Building inside the try means a clickUrl the builder rejects is logged instead of
            // thrown to the caller.
            val request = Request.Builder()
                .url(clickUrl)
                .get()
                .build()
            val sender = ClickTrackingSender(client, request)
            client.withRetry(sender::invoke)
        } catch (e: CancellationException) {
            // Rethrown so cancellation still stops the coroutine instead of being logged as a
            // failure.
            throw e
        } catch (e: Exception) {
            Log.e("CyreLin", "Click tracking failed for $clickUrl", e)
        }
    }
}
