/*
 * Drains the offline completion queue by passing each stored request and its ID to
 * VideoCompletionReporter.retryPending, one entry at a time.
 */
package video

import android.content.Context
import ads.network.CyreLinClient

internal class DrainQueueLambda(
    private val context: Context,
    private val client: CyreLinClient,
) {
    suspend operator fun invoke() {
        VideoCompletionStore.retryQueuedCompletions(context) { request, completionId ->
            VideoCompletionReporter.retryPending(client, request, completionId)
        }
    }
}
