/*
 * Covers InterstitialAd.requestAd from the server request to the cached asset. Device signals are
 * set through Robolectric shadows and read back from the request body. Image assets end up in
 * ImageCache's memory cache and videos in VideoCache's directory, and a loaded ad is answered
 * again from cache. Other tests map no fill, a wrong mime type, missing assets, timeouts, server
 * errors and network errors to AdError codes, and check expiry, ad id mismatch, destroy and cache
 * clearing.
 */
package com.obderio.cyrelin

import android.app.Activity
import android.content.ComponentCallbacks2
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import imageloader.ImageCache
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import video.VideoCache

class RequestAdTest : SdkTest() {

    /**
     * The cast to Failure throws if the load succeeds, so a test fails on an unexpected success.
     */
    private fun failureCode(ad: InterstitialAd, timeoutMs: Long = 30_000) =
        (load(ad, timeoutMs) as AdLoadResult.Failure).error.code

    @Test
    fun imageAdIsRequestedWithDeviceSignalsAndCached() {
        // A fixed ANDROID_ID and battery capacity let the request body be compared with known
        // values.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "android-id-7")
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77)
        serveAd()
        initialize()
        val ad = CyreLinManager.getInterstitialAd("home")
        assertEquals(AdState.IDLE, ad.state)
        var onMain = false
        var adId: String? = null
        ad.requestAd(app, object : AdLoadCallback {
            override fun onResult(result: AdLoadResult) {
                // Records whether the result is delivered on the main looper.
                onMain = Looper.myLooper() == Looper.getMainLooper()
                adId = (result as AdLoadResult.Success).adId
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        // After one idle the request is under way but its result has not been handled, so the ad
        // is still LOADING.
        assertEquals(AdState.LOADING, ad.state)
        awaitMain { adId != null }
        assertTrue(onMain)
        assertEquals(AdState.LOADED, ad.state)
        assertTrue(ad.isAdReady)
        assertEquals(PlacementType.INTERSTITIAL, ad.placementType)

        val body = Json.parseToJsonElement(requestsTo("/v1/sdk/ad-request").single().body.readUtf8()) as JsonObject
        assertEquals("home", body["ad_unit_id"]!!.jsonPrimitive.content)
        assertEquals("android-id-7", body["device_id"]!!.jsonPrimitive.content)
        assertEquals(77, body["battery_level"]!!.jsonPrimitive.int)
        assertEquals(app.resources.displayMetrics.widthPixels, body["screen_width"]!!.jsonPrimitive.int)
        assertEquals(app.resources.configuration.locales[0].language, body["language"]!!.jsonPrimitive.content)
        assertEquals(java.util.TimeZone.getDefault().id, body["timezone"]!!.jsonPrimitive.content)
        assertTrue(body["uptime_seconds"]!!.jsonPrimitive.long >= 0)
        for (key in listOf("client_request_id", "os_version", "connection_type", "user_agent")) {
            assertTrue(key, body[key]!!.jsonPrimitive.content.isNotBlank())
        }
        // One media request and a non-empty memory cache show that the image was fetched once and
        // kept.
        assertEquals(1, requestsTo("/media/ad.png").size)
        assertTrue(ImageCache.memoryCache.size() > 0)

        // A valid cached ad answers again without a second request.
        assertEquals(adId, (load(ad) as AdLoadResult.Success).adId)
        assertEquals(1, requestsTo("/v1/sdk/ad-request").size)
    }

    @Test
    fun rewardedVideoAdIsCachedOnDisk() {
        // The extra fields add reward data. The ad must then report REWARDED and leave one
        // non-empty file in the video cache directory.
        serveAd("video/mp4", "/media/ad.mp4", ""","reward_type":"coins","video_duration_seconds":5""")
        val (ad, _) = loadedAd()
        assertEquals(PlacementType.REWARDED, ad.placementType)
        assertEquals(1, VideoCache.cacheDir.listFiles()!!.count { it.length() > 0 })
    }

    @Test
    fun requestsWhileLoadingShareOneLoad() {
        serveAd()
        initialize()
        val ad = CyreLinManager.getInterstitialAd("home")
        val results = mutableListOf<AdLoadResult>()
        // Both requests are made before the looper runs, so the second joins the load already in
        // progress and gets an equal result.
        repeat(2) {
            ad.requestAd(app, object : AdLoadCallback {
                override fun onResult(result: AdLoadResult) { results += result }
            })
        }
        awaitMain { results.size == 2 }
        assertEquals(results[0], results[1])
        assertEquals(1, requestsTo("/v1/sdk/ad-request").size)
    }

    @Test
    fun adResponsesThatCannotBeShownFail() {
        initialize()
        routes["/v1/sdk/ad-request"] = { json("""{"status":"no_fill"}""") }
        assertEquals("NO_FILL", failureCode(CyreLinManager.getInterstitialAd("a")))
        // A null asset_url placed after the original key overrides it and is reported as NO_FILL.
        // A text/html ad is UNEXPECTED_AD_TYPE, and an asset path with no route gets a 404 and
        // ASSET_LOAD_FAILED for both images and videos.
        serveAd(extra = ""","asset_url":null""")
        assertEquals("NO_FILL", failureCode(CyreLinManager.getInterstitialAd("b")))
        serveAd(mime = "text/html")
        assertEquals("UNEXPECTED_AD_TYPE", failureCode(CyreLinManager.getInterstitialAd("c")))
        serveAd(asset = "/media/missing.png")
        assertEquals("ASSET_LOAD_FAILED", failureCode(CyreLinManager.getInterstitialAd("d")))
        serveAd("video/mp4", "/media/missing.mp4")
        assertEquals("ASSET_LOAD_FAILED", failureCode(CyreLinManager.getInterstitialAd("e")))
    }

    @Test
    fun transportFailuresMapToErrorCodes() {
        initialize()
        // The 2 s header delay exceeds the 200 ms timeout passed below, so the load ends with
        // TIMEOUT.
        routes["/v1/sdk/ad-request"] = { json("{}").setHeadersDelay(2, TimeUnit.SECONDS) }
        assertEquals("TIMEOUT", failureCode(CyreLinManager.getInterstitialAd("a"), timeoutMs = 200))
        routes["/v1/sdk/ad-request"] = { MockResponse().setResponseCode(500) }
        assertEquals("SERVER_ERROR", failureCode(CyreLinManager.getInterstitialAd("b")))
        // Four requests over the two loads mean that at least one failing load was tried more than
        // once.
        assertEquals(4, requestsTo("/v1/sdk/ad-request").size)
        // With the server stopped the connection itself fails, which maps to NETWORK_ERROR.
        server.shutdown()
        assertEquals("NETWORK_ERROR", failureCode(CyreLinManager.getInterstitialAd("c")))
    }

    @Test
    fun expiredOrOtherAdsAreNotShown() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Past expiry timestamps, with and without fractional seconds, and a zero TTL all load but
        // are not ready. Showing them fails with AD_EXPIRED and leaves the ad IDLE.
        for (extra in listOf(""","ad_expires_at":"2001-02-03T04:05:06Z"""", ""","ad_expires_at":"2001-02-03T04:05:06.789Z"""", ""","ad_ttl_seconds":0""")) {
            serveAd(extra = extra)
            val (ad, adId) = loadedAd()
            assertFalse(extra, ad.isAdReady)
            val events = Events().also(ad::setAdListener)
            ad.show(activity, adId)
            awaitMain { events.seen.isNotEmpty() }
            assertEquals(listOf("failed:AD_EXPIRED"), events.seen)
            assertEquals(AdState.IDLE, ad.state)
            // Shutdown lets the next loop pass initialize afresh and get a new "home" ad.
            CyreLinManager.shutdown()
        }
        serveAd(extra = ""","ad_expires_at":"2999-01-01T00:00:00Z"""")
        val (ad, _) = loadedAd()
        assertTrue(ad.isAdReady)
        val events = Events().also(ad::setAdListener)
        // A far-future expiry keeps the ad ready, but showing it under a different id fails with
        // AD_NOT_READY and leaves it LOADED.
        ad.show(activity, "another-id")
        awaitMain { events.seen.isNotEmpty() }
        assertEquals(listOf("failed:AD_NOT_READY"), events.seen)
        assertEquals(AdState.LOADED, ad.state)
    }

    @Test
    fun destroyedAdAnswersSdkNotInitialized() {
        serveAd()
        val (ad, _) = loadedAd()
        ad.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(AdState.DESTROYED, ad.state)
        // After destroy, a request answers SDK_NOT_INITIALIZED instead of loading.
        assertEquals("SDK_NOT_INITIALIZED", failureCode(ad))
    }

    @Test
    fun clearCacheAndTrimMemoryDropCachedMedia() {
        serveAd()
        loadedAd("image")
        serveAd("video/mp4", "/media/ad.mp4")
        // A video ad on a second placement gives clearCache both a memory cache entry and a video
        // file to remove.
        CyreLinManager.getInterstitialAd("video").also { load(it) }
        assertTrue(ImageCache.memoryCache.size() > 0)
        CyreLinManager.clearCache()
        assertEquals(0, ImageCache.memoryCache.size())
        assertEquals(0, VideoCache.cacheDir.listFiles()!!.size)

        // A new asset path with its own route gives the image cache a fresh entry, which
        // TRIM_MEMORY_COMPLETE must then empty.
        serveAd(asset = "/media/ad2.png")
        routes["/media/ad2.png"] = { media("image.png") }
        CyreLinManager.getInterstitialAd("image2").also { load(it) }
        assertTrue(ImageCache.memoryCache.size() > 0)
        CyreLinManager.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE)
        assertEquals(0, ImageCache.memoryCache.size())
    }
}
