/*
 * Builds the DeviceSignals for one ad request from fresh reads of system services, Build fields
 * and the advertising id. collect suspends because the advertising-id lookup does. The other
 * values are read directly and fall back to a fixed value, such as an empty string, -1, "unknown"
 * or false, when their source is missing or throws.
 */
package device.signals

import advertising.AdvertisingIdProvider
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.webkit.WebSettings
import com.obderio.cyrelin.CyreLinManager
import java.io.File

/** What the device tells about itself for an ad request, read on each call. */
internal data class DeviceSignals(
    val deviceId: String,
    val osVersion: String,
    val appVersion: String,
    val screenWidth: Int,
    val screenHeight: Int,
    val country: String,
    val language: String,
    val connectionType: String,
    val connectionSubtype: String?,
    val isEmulator: Boolean,
    val isRooted: Boolean,
    val batteryLevel: Int,
    val isCharging: Boolean,
    val userAgent: String,
)

internal object DeviceSignalCollector {

    suspend fun collect(context: Context): DeviceSignals {
        // The advertising id, unless the user limits ad tracking; else the ANDROID_ID fingerprint.
        val deviceId = AdvertisingIdProvider.fetchAdvertisingIdInfo(context).id
            ?: CyreLinManager.getDeviceFingerprint()
        val metrics = context.resources.displayMetrics
        // The first locale in the configuration's list is the user's preferred one; its country
        // can be empty for a language-only locale.
        val locale = context.resources.configuration.locales[0]
        // When this is null, the battery level is sent as -1 and charging as false.
        val battery = context.getSystemService(BatteryManager::class.java)
        return DeviceSignals(
            deviceId = deviceId,
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            appVersion = try {
                // A null versionName and a failed lookup both give an empty string.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            } catch (e: Exception) {
                ""
            },
            screenWidth = metrics.widthPixels,
            screenHeight = metrics.heightPixels,
            country = locale.country,
            language = locale.language,
            connectionType = connectionType(context),
            connectionSubtype = connectionSubtype(context),
            isEmulator = isEmulator(),
            isRooted = isRooted(),
            batteryLevel = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1,
            isCharging = battery?.isCharging == true,
            userAgent = try {
                // If this throws, the http.agent system property is used, or an empty string when
                // that is unset.
                WebSettings.getDefaultUserAgent(context)
            } catch (e: Exception) {
                System.getProperty("http.agent").orEmpty()
            },
        )
    }

    private fun connectionType(context: Context): String {
        // No ConnectivityManager gives "unknown"; no active network, or no capabilities for it,
        // gives "none".
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "unknown"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "none"
        // Checked in this order, so a network that reports both Wi-Fi and cellular transport
        // counts as wifi.
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "other"
        }
    }

    // The mobile network's kind (LTE, NR, ...); null on Wi-Fi or without a network.
    @Suppress("DEPRECATION")
    private fun connectionSubtype(context: Context): String? =
        context.getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo
            ?.subtypeName?.takeIf { it.isNotBlank() }

    /**
     * Any single match among these build values is enough to report an emulator.
     */
    private fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Android SDK built for") || Build.PRODUCT.contains("sdk")

    /**
     * True when the build tags contain test-keys or an su file exists at one of these paths; only
     * its existence is checked.
     */
    private fun isRooted(): Boolean =
        Build.TAGS?.contains("test-keys") == true ||
            listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() }
}
