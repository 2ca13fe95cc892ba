/*
 * Decodes an error body as a list of ErrorDetail entries, which is empty when detail is absent.
 */
package com.obderio.cyrelin.internal.model

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorResponse(
    val detail: List<ErrorDetail> = emptyList()
)
