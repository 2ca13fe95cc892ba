/*
 * Decodes the JSON reply to an initialization call into a data class, with @SerialName mapping
 * each snake_case key to a camelCase property.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only property_id is required: a reply without it fails to decode, while every other key may be
 * absent and then reads as null.
 */
@Serializable
internal data class InitResponse(
    @SerialName("property_id") val propertyId: String,
    @SerialName("property_name") val propertyName: String? = null,
    @SerialName("property_status") val propertyStatus: String? = null,
    @SerialName("property_platform") val propertyPlatform: String? = null,
    @SerialName("accepts_house_ads") val acceptsHouseAds: Boolean? = null,
    @SerialName("credentials_valid") val credentialsValid: Boolean? = null,
    @SerialName("server_config") val serverConfig: ServerConfig? = null,
    @SerialName("sdk_version_observed") val sdkVersionObserved: String? = null,
    @SerialName("initialized_at") val initializedAt: String? = null,
)
