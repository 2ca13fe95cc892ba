/*
 * Decodes an impression reply's JSON keys into Kotlin properties.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so a reply missing any key still decodes.
 */
@Serializable
internal data class ImpressionResponse(
    @SerialName("impression_id") val impressionId: String? = null,
    @SerialName("request_id") val requestId: String? = null,
    @SerialName("status") val status: String? = null,
)
