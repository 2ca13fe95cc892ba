/*
 * Describes the JSON body of an ad response as a kotlinx.serialization data model with no
 * behaviour of its own. Every property is nullable and defaults to null, so a key missing from the
 * payload decodes to null rather than failing the whole decode.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class AdResponse(
    val status: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("ad_id") val adId: String? = null,
    @SerialName("ad_type") val adType: String? = null,
    @SerialName("asset_url") val assetUrl: String? = null,
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("click_url") val clickUrl: String? = null,
    @SerialName("tracker_click_url") val trackerClickUrl: String? = null,
    @SerialName("click_token") val clickToken: String? = null,
    @SerialName("deep_link") val deepLink: String? = null,
    @SerialName("package_name") val packageName: String? = null,
    val stores: List<String>? = null,
    @SerialName("ad_expires_at") val adExpiresAt: String? = null,
    @SerialName("ad_ttl_seconds") val adTtlSeconds: Long? = null,
    @SerialName("click_token_expires_at") val clickTokenExpiresAt: String? = null,
    @SerialName("click_token_ttl_seconds") val clickTokenTtlSeconds: Long? = null,
    @SerialName("video_duration_seconds") val videoDurationSeconds: Int? = null,
    val skippable: Boolean? = null,
    @SerialName("skip_offset_seconds") val skipOffsetSeconds: Int? = null,
    val dismissible: Boolean? = null,
    @SerialName("reward_token") val rewardToken: String? = null,
    @SerialName("reward_amount") val rewardAmount: JsonElement? = null,
    @SerialName("reward_type") val rewardType: JsonElement? = null,
)
