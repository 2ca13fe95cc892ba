/*
 * Sends one video completion report when invoked as a suspend function, using the context, client,
 * request and completion ID fixed at construction.
 */
package video

import android.content.Context
import ads.network.CyreLinClient
import com.obderio.cyrelin.internal.model.VideoCompletionRequest

internal class EnqueueCompletionLambda(
    private val context: Context,
    private val client: CyreLinClient,
    private val request: VideoCompletionRequest,
    private val completionId: String,
) {
    suspend operator fun invoke() {
        VideoCompletionReporter.sendCompletion(context, client, request, completionId)
    }
}
