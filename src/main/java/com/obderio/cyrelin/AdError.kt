package com.obderio.cyrelin

/**
 * Defines a simple error model for ad operations.
 */
data class AdError(
    val code: String = "",
    val message: String = ""
)
