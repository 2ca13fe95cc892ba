package com.obderio.cyrelin

/**
 * Placement types supported by the SDK.
 */
enum class PlacementType {
    /** Interstitial ad */
    INTERSTITIAL,

    /** Rewarded ad */
    REWARDED
}
