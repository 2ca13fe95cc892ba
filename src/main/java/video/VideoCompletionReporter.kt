package video

import android.content.Context
import android.util.Log
import com.obderio.cyrelin.internal.model.VideoCompletionRequest
import ads.error.AdException
import ads.error.ErrorCodeException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ads.network.CyreLinClient

/**
 * Sends finished video-completion records to the server, queuing them in [VideoCompletionStore]
 * for a later retry when delivery fails.
 */
internal object VideoCompletionReporter {

    /** Supervisor scope on the IO dispatcher. */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + LoggingExceptionHandler(CoroutineExceptionHandler.Key)
    )

    /**
     * Delivers a completion. Transport failures and unexpected errors are persisted to the
     * [VideoCompletionStore] queue for a later retry; a rejection with an HTTP error code
     * ([ErrorCodeException]) is only logged and not queued.
     */
    suspend fun sendCompletion(
        context: Context,
        client: CyreLinClient,
        request: VideoCompletionRequest,
        completionId: String
    ) {
        // An ErrorCodeException is caught before the broader AdException and Exception handlers.
        // Catch order matters, because a broader catch placed earlier would also match it.
        try {
            client.sendVideoCompletion(request, completionId).close()
        } catch (error: ErrorCodeException) {
            // Rejected by the server: not queued.
            Log.e("CyreLin", "Video completion rejected (HTTP ${error.code}); not queuing for retry", error)
        } catch (error: AdException) {
            // Transport failure: queue it for a later retry.
            Log.e("CyreLin", "Video completion delivery failed; queuing for retry", error)
            // After a transport failure the completion is queued with the same completionId, so a
            // later retryPending can send the identical record.
            VideoCompletionStore.persistCompletion(context, request, completionId)
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic Exception catch. A cancelled caller
            // therefore neither queues the completion nor has its cancellation swallowed.
            throw error
        } catch (error: Exception) {
            Log.e("CyreLin", "Video completion delivery failed unexpectedly; queuing for retry", error)
            // Any other exception is treated like a transport failure and queued rather than lost.
            VideoCompletionStore.persistCompletion(context, request, completionId)
        }
    }

    /**
     * Retries one queued completion. Returns false when delivery failed retryably (an
     * [AdException]), so the entry should be kept; returns true on success and when a
     * deterministic [ErrorCodeException] rejection means the entry is dropped.
     */
    suspend fun retryPending(
        client: CyreLinClient,
        request: VideoCompletionRequest,
        completionId: String
    ): Boolean {
        // Only ErrorCodeException and AdException are handled here. Any other exception, including
        // cancellation, propagates to the caller.
        return try {
            client.sendVideoCompletion(request, completionId).close()
            true
        } catch (error: ErrorCodeException) {
            Log.e("CyreLin", "Queued video completion rejected (HTTP ${error.code}); dropping", error)
            true // drop, so a permanently-rejected entry doesn't block the queue forever
        } catch (error: AdException) {
            Log.e("CyreLin", "Queued video completion still failing; will retry later", error)
            // Returning false keeps the entry queued for the next retry pass.
            false
        }
    }
}
