package com.obderio.cyrelin

/**
 * Configuration object for the CyreLin SDK.
 */
data class AdConfig @JvmOverloads constructor(
    val appId: String,
    var debugMode: Boolean = false,
    val cacheSizeMb: Int = 50,
    var videoVolume: Float = 1.0f
)
