package advertising

/**
 * Google Advertising ID payload.
 */
data class AdvertisingIdInfo(
    /** Google Play Services AdvertisingId, or null when unavailable. */
    val id: String?,
    /** True when the user has opted out of ad tracking. */
    val isLimitAdTrackingEnabled: Boolean,
)
