/*
 * Carries one ad impression as a JSON body whose keys are the snake_case SerialName values, and
 * callers either pass viewabilityState themselves or use the five-argument constructor.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only screenBrightness and renderDurationMs are nullable and default to null, so the other four
 * fields must always be given.
 */
@Serializable
internal data class ImpressionRequest(
    @SerialName("request_id") val requestId: String,
    @SerialName("ad_id") val adId: String,
    @SerialName("occurred_at") val occurredAt: String,
    @SerialName("viewability_state") val viewabilityState: String,
    @SerialName("screen_brightness") val screenBrightness: Float? = null,
    @SerialName("render_duration_ms") val renderDurationMs: Long? = null
) {
    // The viewability state is always sent, as "fully_visible".
    constructor(
        requestId: String,
        adId: String,
        occurredAt: String,
        screenBrightness: Float?,
        renderDurationMs: Long?
    ) : this(requestId, adId, occurredAt, "fully_visible", screenBrightness, renderDurationMs)
}
