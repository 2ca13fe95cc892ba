/*
 * Handles a click on an ad by reporting the click through the network client and then trying to
 * open the ad's app page in a store app installed on the device. It falls back to a browser URL
 * when no listed store is usable or the store launch fails. The storePackages map links each store
 * key to its app package and gates both the install check and the launch, while buildStoreUri
 * gives the deep link for the same keys.
 */
package adclick

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import ads.network.CyreLinClient
import com.obderio.cyrelin.internal.model.AdResponse

internal class StoreLinkHandler(
    private val networkClient: CyreLinClient,
) {

    /**
     * A null activity stops everything, including click tracking. For example, with stores
     * [unknownKey, keyA, keyB], where keyA's app is missing and keyB's is installed, keyB is
     * picked, because unknown keys and uninstalled packages both count as no match.
     */
    fun handleAdClick(activity: Activity?, ad: AdResponse) {
        if (activity == null) {
            Log.e(TAG, "Cannot handle ad click: activity is null")
            return
        }

        // The click is reported before any navigation, whatever happens afterwards.
        networkClient.trackClick(ad.clickUrl)

        // Pick the first listed store whose app is installed on the device
        val preferredStore = if (
            !ad.stores.isNullOrEmpty() && !ad.packageName.isNullOrBlank()
        ) {
            ad.stores.firstOrNull { storeKey ->
                val packageName = storePackages[storeKey] ?: return@firstOrNull false
                return@firstOrNull try {
                    activity.packageManager.getPackageInfo(packageName, 0)
                    true
                } catch (_: PackageManager.NameNotFoundException) {
                    false
                }
            }
        } else {
            null
        }

        // No store is tried when stores is null or empty or packageName is blank, and a failed
        // store launch also ends in the browser.
        val openedInStore = preferredStore != null &&
            openInStore(activity, preferredStore, ad.packageName ?: "")

        if (!openedInStore) {
            openInBrowser(activity, ad)
        }
    }

    /**
     * Returns false, so the caller opens the browser, when the key has no URI or package or when
     * no activity in the store app takes the intent; other exceptions propagate. Setting the
     * package keeps other apps from handling the link.
     */
    private fun openInStore(activity: Activity, store: String, packageName: String): Boolean {
        val uri = buildStoreUri(store, packageName) ?: return false
        val storePackage = storePackages[store] ?: return false
        return try {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                `package` = storePackage
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "Failed to open store app '$store' for $packageName", e)
            false
        }
    }

    private fun openInBrowser(activity: Activity, ad: AdResponse) {
        // A null or blank tracker URL falls back to the fixed default, and if no activity takes
        // the intent the failure is only logged.
        val targetUrl = ad.trackerClickUrl?.takeIf { it.isNotBlank() } ?: DEFAULT_BROWSER_URL
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No browser available to open $targetUrl", e)
        }
    }

    companion object {
        private const val TAG = "CyreLin"
        private const val DEFAULT_BROWSER_URL = "https://myket.ir/"

        private val storePackages = mapOf(
            "myket" to "ir.mservices.market",
            "cafe_bazaar" to "com.farsitel.bazaar",
            "cafebazaar" to "com.farsitel.bazaar",
            "google_play" to "com.android.vending",
        )

        fun buildStoreUri(store: String, packageName: String): Uri? = when (store) {
            "myket" -> Uri.parse("myket://details?id=$packageName")
            "cafe_bazaar", "cafebazaar" -> Uri.parse("bazaar://details?id=$packageName")
            "google_play" -> Uri.parse("market://details?id=$packageName")
            else -> null
        }
    }
}
