/*
 * Describes a video completion result for one request, decoded by kotlinx.serialization from
 * snake_case JSON keys.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field is nullable with a null default, so callers must handle any absent key.
 */
@Serializable
data class VideoCompletionData(
    @SerialName("request_id")
    val requestId: String? = null,
    @SerialName("status")
    val status: String? = null,
    @SerialName("completed")
    val completed: Boolean? = null,
    @SerialName("reward_granted")
    val rewardGranted: Boolean? = null
)
