package com.obderio.cyrelin.internal.model

import com.obderio.cyrelin.BuildConfig
import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ad request payload. Properties serialize under snake_case names.
 */
@Serializable
internal data class AdRequest(
    @SerialName("client_request_id") val clientRequestId: String,
    @SerialName("ad_unit_id") val adUnitId: String,
    @SerialName("device_id") val deviceId: String,
    @Required @SerialName("os") val os: String = "Android",
    @SerialName("os_version") val osVersion: String,
    @SerialName("app_version") val appVersion: String,
    @Required @SerialName("sdk_version") val sdkVersion: String = BuildConfig.SDK_VERSION,
    @SerialName("screen_width") val screenWidth: Int,
    @SerialName("screen_height") val screenHeight: Int,
    @SerialName("country") val country: String,
    @SerialName("language") val language: String,
    @SerialName("connection_type") val connectionType: String,
    @SerialName("connection_subtype") val connectionSubtype: String? = null,
    @SerialName("timezone") val timezone: String,
    @SerialName("is_emulator") val isEmulator: Boolean,
    @SerialName("is_rooted") val isRooted: Boolean,
    @SerialName("battery_level") val batteryLevel: Int,
    @SerialName("is_charging") val isCharging: Boolean,
    @SerialName("uptime_seconds") val uptimeSeconds: Long,
    @SerialName("ip_address") val ipAddress: String? = null,
    @SerialName("user_agent") val userAgent: String
)
