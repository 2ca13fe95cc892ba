/*
 * Carries hourly flood and frequency caps plus ad and click-token lifetimes, decoded by
 * kotlinx.serialization from snake_case JSON keys.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a key left out of the payload decodes without error.
 */
@Serializable
data class ServerConfig(
    @SerialName("impression_flood_limit_per_hour")
    val impressionFloodLimitPerHour: Int? = null,
    @SerialName("click_flood_limit_per_hour")
    val clickFloodLimitPerHour: Int? = null,
    @SerialName("frequency_cap_max_per_hour")
    val frequencyCapMaxPerHour: Int? = null,
    @SerialName("ad_ttl_seconds")
    val adTtlSeconds: Int? = null,
    @SerialName("click_token_ttl_seconds")
    val clickTokenTtlSeconds: Int? = null
)
