/*
 * Pairs a video completion request with an idempotency key in one serializable record.
 */
package com.obderio.cyrelin.internal.video

import com.obderio.cyrelin.internal.model.VideoCompletionRequest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal class VideoCompletionQueue {

    /**
     * Encodes as an object with idempotency_key and body keys, where body uses
     * VideoCompletionRequest's own serializer.
     */
    @Serializable
    data class QueuedCompletion(
        @SerialName("idempotency_key") val idempotencyKey: String,
        @SerialName("body") val body: VideoCompletionRequest,
    )
}
