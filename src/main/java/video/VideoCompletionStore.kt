/*
 * Keeps video completion reports in private SharedPreferences, keyed by completion ID, so they can
 * be resent later. persistCompletion stores one request as JSON. retryQueuedCompletions reads
 * every entry and hands each decoded request to the caller's retry function. It deletes entries
 * that succeed or cannot be decoded. One mutex guards both calls, so a save cannot interleave with
 * a retry pass.
 */
package video

import android.content.Context
import android.util.Log
import com.obderio.cyrelin.internal.model.VideoCompletionRequest
import com.obderio.cyrelin.internal.video.VideoCompletionQueue
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

internal object VideoCompletionStore {
    private val queueMutex = Mutex()
    /**
     * ignoreUnknownKeys lets stored entries with extra fields still decode instead of being
     * dropped as undecodable.
     */
    private val json = Json { ignoreUnknownKeys = true }

    suspend fun persistCompletion(context: Context, request: VideoCompletionRequest, completionId: String) {
        queueMutex.withLock {
            try {
                val queued = VideoCompletionQueue.QueuedCompletion(
                    idempotencyKey = completionId,
                    body = request,
                )
                // Keying by completion ID means saving the same ID twice overwrites the earlier
                // entry instead of adding a duplicate.
                context.applicationContext
                    .getSharedPreferences("cyrelin_video_completion_queue", Context.MODE_PRIVATE)
                    .edit()
                    .putString(completionId, json.encodeToString(VideoCompletionQueue.QueuedCompletion.serializer(), queued))
                    .apply()
            } catch (e: Exception) {
                // Failures are only logged, so the caller is not told that the report was not
                // queued.
                Log.e("CyreLin", "Failed to persist video completion for offline retry", e)
            }
        }
    }

    suspend fun retryQueuedCompletions(
        context: Context,
        retry: suspend (VideoCompletionRequest, String) -> Boolean,
    ) {
        queueMutex.withLock {
            val all = try {
                context.applicationContext
                    .getSharedPreferences("cyrelin_video_completion_queue", Context.MODE_PRIVATE)
                    .all
            } catch (e: Exception) {
                Log.e("CyreLin", "Failed to read queued video completions", e)
                // If the store cannot be read, nothing is retried or removed on this pass.
                return
            }
            if (all.isEmpty()) return
            val editor = context.applicationContext
                .getSharedPreferences("cyrelin_video_completion_queue", Context.MODE_PRIVATE)
                .edit()
            for ((key, value) in all) {
                // Only string values are decoded; any other value type falls through to null.
                val stored = value as? String
                val decoded = if (stored != null) {
                    try {
                        json.decodeFromString(VideoCompletionQueue.QueuedCompletion.serializer(), stored)
                    } catch (e: Exception) {
                        Log.e("CyreLin", "Failed to decode queued video completion", e)
                        null
                    }
                } else {
                    null
                }
                // Entries that cannot be decoded are dropped from the queue.
                if (decoded == null) {
                    editor.remove(key)
                    continue
                }
                // A thrown error counts as a failure, so the entry stays queued for the next pass.
                // Cancellation ends the pass instead.
                val success = try {
                    retry(decoded.body, decoded.idempotencyKey)
                } catch (e: CancellationException) {
                    // Rethrowing skips editor.apply, so entries already sent on this pass stay
                    // queued and are resent later under the same idempotency key.
                    throw e
                } catch (e: Exception) {
                    Log.e("CyreLin", "Error retrying queued video completion", e)
                    false
                }
                if (success) {
                    editor.remove(key)
                }
            }
            editor.apply()
        }
    }
}
