/*
 * Starts DrainQueueLambda on VideoCompletionReporter's scope and returns at once, so the queue
 * drains off the caller's path.
 */
package video

import android.content.Context
import ads.network.CyreLinClient
import kotlinx.coroutines.launch

/** Sends the video completions queued while offline, in the background. */
internal object BackgroundSync {
    fun start(context: Context, client: CyreLinClient) {
        VideoCompletionReporter.scope.launch { DrainQueueLambda(context, client)() }
    }
}
