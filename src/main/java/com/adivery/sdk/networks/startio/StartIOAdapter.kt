/*
 * Connects the StartApp SDK to the G0 base class. j() initializes the SDK from the config returned
 * by i(). c() and a() return loaders that create a StartAppAd for each request and pass the
 * callback, the ad and this adapter to listener classes. URL.MEDIATION_URL and StartIOURL.useProxy
 * are shared static settings, written from the config keys mediation_url and local.
 */
package com.adivery.sdk.networks.startio

import android.content.Context
import com.adivery.mediation.StartIOURL
import com.adivery.mediation.URL
import com.adivery.sdk.F
import com.adivery.sdk.G0
import com.adivery.sdk.U
import com.adivery.sdk.X0
import com.adivery.sdk.Z0
import com.adivery.sdk.h_2
import com.adivery.sdk.v
import com.adivery.sdk.v0
import com.adivery.sdk.y
import com.startapp.sdk.adsbase.StartAppAd
import com.startapp.sdk.adsbase.StartAppSDK
import org.json.JSONObject

class StartIOAdapter :
    G0("StartIO", "com.startapp.sdk.adsbase.StartAppSDK") {

    override fun j() {
        val gdpr = i().optBoolean("local")
        val appId = i().optString("app_id")
        // Without an app_id nothing is configured: the mediation URL and the proxy flag stay unset
        // and the SDK is not initialized.
        if (appId.isEmpty()) {
            v0.a.a("StartIO init failed: not app_id found")
            return
        }
        val murl = i().optString("mediation_url")
        // An empty or absent mediation_url leaves whatever value URL.MEDIATION_URL already holds.
        if (murl.isNotEmpty()) {
            URL.MEDIATION_URL = murl
        }
        StartIOURL.useProxy = gdpr

        StartAppSDK.init(e(), appId)
        StartAppSDK.enableReturnAds(false)
    }

    override fun a(
        context: Context,
        adivery: v,
        placementId: String,
        placementType: String,
        response: h_2.b_2?,
        order: Int
    ): U {
        // Nothing is preloaded for this network; completes with no response.
        return U.b { null }
    }

    override fun a(placementId: String, network: h_2.a_2): String {
        // The key is the placement id with a startIO: prefix, so "abc" gives "startIO:abc"; the
        // network argument is not used.
        return "startIO:${placementId}"
    }

    override fun c(): Z0? {
        // Repeats the settings from j() so rewarded loads get them even if j() returned early
        // because app_id was missing.
        val murl = i().optString("mediation_url")
        if (murl.isNotEmpty()) {
            URL.MEDIATION_URL = murl
        }
        StartIOURL.useProxy = i().optBoolean("local")

        return object : Z0 {
            override fun b(
                context: Context,
                params: JSONObject,
                callback: F,
                timeoutMillis: Long?
            ) {
                // Each load makes a new StartAppAd and hands that same instance to the listener;
                // params and timeoutMillis are ignored.
                val ad = StartAppAd(context)
                ad.loadAd(
                    StartAppAd.AdMode.REWARDED_VIDEO,
                    null,
                    RewardedAdListener(callback = callback, startApp = ad, ctrl = this@StartIOAdapter)
                )
            }
        }
    }

    override fun a(): X0? {
        return object : X0 {
            override fun b(
                context: Context,
                params: JSONObject,
                callback: y,
                timeoutMillis: Long?
            ) {
                val ad = StartAppAd(context)
                ad.loadAd(
                    StartAppAd.AdMode.FULLPAGE,
                    null,
                    FullPageAdListener(callback = callback, startApp = ad, ctrl = this@StartIOAdapter)
                )
            }
        }
    }

    override fun a(loggingEnabled: Boolean) {
        // Empty Implementation
    }
}
