/*
 * Serializable payload that reports how far a video ad was played, identified by request and ad
 * IDs.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys are snake_case through SerialName; playedSeconds and rewardToken are nullable and fall
 * back to null when missing on decode.
 */
@Serializable
internal data class VideoCompletionRequest(
    @SerialName("request_id") val requestId: String,
    @SerialName("ad_id") val adId: String,
    @SerialName("progress_ratio") val progressRatio: Float,
    @SerialName("played_seconds") val playedSeconds: Int? = null,
    @SerialName("reward_token") val rewardToken: String? = null
)
