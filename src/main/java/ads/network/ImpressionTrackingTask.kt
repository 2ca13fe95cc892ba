/*
 * Encodes an impression as JSON and posts it to the impression path under the client's base URL,
 * with SDK-version and app-id headers, through withRetry.
 */
package ads.network

import android.util.Log
import com.obderio.cyrelin.BuildConfig
import com.obderio.cyrelin.internal.model.ImpressionRequest
import java.util.concurrent.CancellationException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reports an ad impression to the backend through the client's retry handling.
 * Failures other than cancellation are logged.
 */
internal class ImpressionTrackingTask(
    private val client: CyreLinClient,
    private val impressionRequest: ImpressionRequest
) {
    suspend operator fun invoke() {
        try {
            // Encoding sits inside the try, so a serialization failure is logged like a network
            // failure instead of reaching the caller.
            val body = client.json.encodeToString(ImpressionRequest.serializer(), impressionRequest)
                .toRequestBody(CyreLinClient.JSON_MEDIA_TYPE)

            // If client.apiKey is null, the !! below throws NullPointerException, which the
            // generic catch logs, so nothing is sent.
            val request = Request.Builder()
                .url(
                    client.baseUrl.toHttpUrl().newBuilder()
                        .addPathSegments("v1/sdk/events/impression")
                        .build()
                )
                .addHeader("X-SDK-Version", BuildConfig.SDK_VERSION)
                .addHeader("X-App-Id", client.apiKey!!)
                .post(body)
                .build()

            val sender = ImpressionTrackingSender(client, request)
            client.withRetry(sender::invoke)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation keeps propagating instead of being logged as a
            // failure.
            throw e
        } catch (e: Exception) {
            Log.e("CyreLin", "Impression tracking failed", e)
        }
    }
}
