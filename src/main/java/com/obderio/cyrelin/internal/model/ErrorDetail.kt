/*
 * Decodes one error entry, with loc holding raw JSON elements, and every field defaults, so absent
 * keys do not fail decoding.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
internal data class ErrorDetail(
    val loc: List<JsonElement> = emptyList(),
    val msg: String? = null,
    val type: String? = null
)
