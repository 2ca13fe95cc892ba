/*
 * Gathers the parts of an ad request that need no Context. Each call to current() reads the
 * default time-zone id, whole seconds since boot and a local IPv4 address afresh.
 */
package device

import android.os.SystemClock
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.TimeZone

/** The values of an ad request that need no Context: time zone, uptime and the device's own address. */
internal data class RequestContext(
    val timezone: String,
    val uptimeSeconds: Long,
    val ipAddress: String?,
) {
    companion object {
        /**
         * elapsedRealtime counts deep sleep too, and the division truncates: 59 999 ms gives 59.
         */
        fun current(): RequestContext = RequestContext(
            timezone = TimeZone.getDefault().id,
            uptimeSeconds = SystemClock.elapsedRealtime() / 1000,
            ipAddress = localIpv4Address(),
        )

        // The first IPv4 address of an interface that is up and not loopback, or null.
        private fun localIpv4Address(): String? = try {
            // A null interface list is treated as empty, and any exception gives null rather than
            // failing the request.
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address }?.hostAddress
        } catch (e: Exception) {
            null
        }
    }
}
