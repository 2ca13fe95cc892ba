/*
 * Talks to the ad server over OkHttp: initialize registers the key, sendVideoCompletion posts JSON
 * events, and trackClick fires background GETs to tracking URLs. Every request goes through
 * executeRawRequest, which turns OkHttp's async callback into a cancellable suspend call and maps
 * IO failures and non-2xx codes to AdException subtypes. withRetry wraps it for initialize and
 * video completion. The volatile apiKey and isInitialized flags link the calls, so initialize must
 * succeed before sendVideoCompletion is accepted.
 */
package ads.network

import android.util.Log
import com.obderio.cyrelin.BuildConfig
import com.obderio.cyrelin.CyreLinManager
import com.obderio.cyrelin.internal.model.InitResponse
import com.obderio.cyrelin.internal.model.VideoCompletionRequest
import ads.error.AdException
import ads.error.DecodeException
import ads.error.ErrorCodeException
import ads.error.NetworkIoException
import ads.error.NotInitializedException
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

internal class CyreLinClient(val baseUrl: String) {

    /**
     * A supervisor job, so one failing launch does not cancel its siblings; cancelling this job
     * cancels every coroutine started in scope.
     */
    val job: CompletableJob = SupervisorJob()

    /**
     * Runs on the IO dispatcher; an exception that escapes a launch reaches the handler, which
     * only logs it.
     */
    val scope = CoroutineScope(
        Dispatchers.IO + job + CoroutineName("CyreLinSdk") +
            CoroutineExceptionHandler { _, throwable ->
                Log.e("CyreLin", "Unhandled SDK coroutine error: ${throwable.message}")
            }
    )

    @Volatile var apiKey: String? = null
        private set

    @Volatile var isInitialized: Boolean = false
        private set

    /**
     * The interceptor adds its headers to every request, third-party tracking URLs included;
     * connect, read and write each time out after 15 seconds.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(15_000L, TimeUnit.MILLISECONDS)
        .readTimeout(15_000L, TimeUnit.MILLISECONDS)
        .writeTimeout(15_000L, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .addInterceptor(userAgentInterceptor())
        .build()

    /**
     * Fields in server JSON that the models lack are skipped instead of failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    suspend fun initialize(apiKey: String) {
        require(apiKey.isNotBlank()) { "appId must not be blank" }
        // The key is stored before the request, so after a failed initialization apiKey is set
        // while isInitialized stays false.
        this.apiKey = apiKey

        val request = Request.Builder()
            .url(baseUrl.toHttpUrl().newBuilder()
                .addPathSegments("v1/sdk/initialize")
                .build())
            .addHeader("X-App-Id", apiKey)
            .addHeader("X-SDK-Version", BuildConfig.SDK_VERSION)
            .post(byteArrayOf().toRequestBody())
            .build()

        // The decoded InitResponse is discarded; only success matters, and an exception left after
        // the retries skips the flag below.
        withRetry {
            executeRequest<InitResponse>(request)
        }
        isInitialized = true
    }

    fun trackClick(trackingUrl: String?) {
        // Only non-blank http or https URLs are fetched; anything else is logged and dropped.
        if (trackingUrl.isNullOrBlank() ||
            (!trackingUrl.startsWith("http://") && !trackingUrl.startsWith("https://"))) {
            Log.e("CyreLin", "Click tracking skipped: invalid URL '$trackingUrl'")
            return
        }
        // Fire-and-forget: one attempt with no retry and no initialization check; AdException
        // failures are logged as warnings.
        scope.launch {
            val request = Request.Builder()
                .url(trackingUrl)
                .get()
                .build()

            try {
                executeTrackingRequest(request)
            } catch (e: AdException) {
                Log.w("CyreLin", "Click tracking failed for $trackingUrl: ${e.message}")
            }
        }
    }

    suspend fun sendVideoCompletion(
        request: VideoCompletionRequest,
        idempotencyKey: String
    ): Response {
        if (!isInitialized || apiKey == null) throw NotInitializedException()
        val requestBody = json.encodeToString(request).toRequestBody(JSON_MEDIA_TYPE)
        // The same idempotency key goes out on every retry of this POST.
        val httpRequest = Request.Builder()
            .url(baseUrl.toHttpUrl().newBuilder()
                .addPathSegments("v1/sdk/events/video-completion")
                .build())
            .addHeader("X-SDK-Version", BuildConfig.SDK_VERSION)
            .addHeader("X-App-Id", apiKey!!)
            .addHeader("X-Idempotency-Key", idempotencyKey)
            .post(requestBody)
            .build()
        // The caller receives an open, successful Response and must close it.
        return withRetry { executeRawRequest(httpRequest) }
    }

    // At most 3 attempts; only network failures and 408/429/5xx responses are retried, with doubling delay.
    suspend fun <T> withRetry(block: suspend () -> T): T {
        var attempt = 0
        var delayMs = 500L

        while (true) {
            try {
                return block()
            } catch (e: AdException) {
                // The counter rises before the type check, so the third failure is rethrown
                // whatever its type. Example: retryable failures wait 500 ms, then 1000 ms, and a
                // third failure propagates.
                attempt++
                if (attempt >= 3) throw e
                val shouldRetry = when (e) {
                    is NetworkIoException -> true
                    is ErrorCodeException -> e.code == 408 || e.code == 429 || e.code in 500..599
                    is NotInitializedException, is DecodeException -> false
                    else -> false
                }
                if (!shouldRetry) throw e

                val message = "Retrying (attempt $attempt/3) after ${delayMs}ms — ${e.message}"
                // The retry message is logged only when the config exists and debugMode is on.
                if (CyreLinManager.getConfig()?.debugMode == true) {
                    Log.d("CyreLin", message)
                }
                delay(delayMs)
                delayMs *= 2
            }
        }
    }

    suspend inline fun <reified T> executeRequest(request: Request): T {
        val response = executeRawRequest(request)
        // string() reads the whole body and closes it; a null body becomes a DecodeException.
        val body = response.body?.string()
            ?: throw DecodeException("Empty response body for ${request.url}")
        return try {
            json.decodeFromString<T>(body)
        } catch (e: Exception) {
            // Any decode failure becomes a DecodeException, which withRetry never retries; the
            // cause is kept only when it is a SerializationException.
            throw DecodeException("Failed to decode response: ${e.message}", e as? SerializationException)
        }
    }

    suspend fun executeRawRequest(request: Request): Response {
        val response = try {
            val call = httpClient.newCall(request)
            // Suspends until OkHttp's callback fires; an IOException from onFailure is rethrown
            // here and wrapped as NetworkIoException below.
            suspendCancellableCoroutine<Response> { continuation ->
                call.enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        continuation.resume(response)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }
                })
                // If the awaiting coroutine is cancelled, CallCanceller cancels the in-flight
                // OkHttp call.
                continuation.invokeOnCancellation(CallCanceller(call))
            }
        } catch (e: IOException) {
            throw NetworkIoException("Network request failed: ${request.url}", e)
        }
        if (!response.isSuccessful) {
            // The error body is read and closed before throwing, so the connection is released;
            // the status code travels in ErrorCodeException for withRetry to inspect.
            response.body?.string()
            response.close()
            throw ErrorCodeException("HTTP ${response.code} for ${request.url}", response.code)
        }
        return response
    }

    suspend fun executeTrackingRequest(request: Request) {
        // The tracking response is only checked for success, then closed.
        executeRawRequest(request).close()
    }

    companion object {
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * The ad server; the system property cyrelin.baseUrl points it elsewhere.
         * Appends a trailing slash only when missing, so the base always ends with "/".
         */
        val BASE_URL: String get() = System.getProperty("cyrelin.baseUrl", "https://gateway.ads.example").let { if (it.endsWith("/")) it else "$it/" }

        /**
         * Headers are added, not replaced, so a request keeps any headers it already set.
         */
        private fun userAgentInterceptor(): Interceptor = Interceptor { chain ->
            chain.proceed(
                chain.request().newBuilder()
                    .addHeader("User-Agent", "CyreLin-SDK/${BuildConfig.SDK_VERSION}")
                    .addHeader("Accept", "application/json")
                    .build()
            )
        }
    }
}
