/*
 * Gives each SDK test a fresh MockWebServer whose dispatcher records every request and answers
 * from routes. The server's URL reaches the SDK through the cyrelin.baseUrl system property before
 * any test body runs. Helpers build JSON and media responses, filter recorded requests by path,
 * and wrap initialize and requestAd so that a test can run the main looper until each callback
 * fires. stopServer shuts the manager down before the server so that no SDK state carries into the
 * next test.
 */
package com.obderio.cyrelin

import android.os.Looper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the SDK's tests: a MockWebServer as the ad server, and the paused main looper run on demand. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val server = MockWebServer()
    /** Path to response; a missing path answers 404. */
    val routes = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * A copy-on-write list, because the dispatcher appends on server threads while tests read on
     * the test thread.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The route lambda is called for each request, so a route can build a fresh
                // response or count its calls.
                return routes[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Set after start, because url needs the port the server is bound to.
        System.setProperty("cyrelin.baseUrl", server.url("/").toString())
        // Default routes: the handshake succeeds with a property_id, and both media paths serve
        // stub files.
        routes["/v1/sdk/initialize"] = { json("""{"property_id":"p1"}""") }
        routes["/media/ad.png"] = { media("image.png") }
        routes["/media/ad.mp4"] = { media("video.mp4") }
    }

    @After
    fun stopServer() {
        CyreLinManager.shutdown()
        server.shutdown()
    }

    fun url(path: String) = server.url(path).toString()
    fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    /**
     * Reads the stub file relative to the working directory, so a missing file throws when the
     * route is called.
     */
    fun media(name: String) = MockResponse().setBody(Buffer().write(File("stubs/adserver/media/$name").readBytes()))
    fun requestsTo(path: String) = requests.filter { it.path == path }

    /** Serves one ad on v1/sdk/ad-request: [extra] adds or overrides JSON fields. */
    fun serveAd(mime: String = "image/png", asset: String = "/media/ad.png", extra: String = "") {
        routes["/v1/sdk/ad-request"] = {
            json("""{"status":"filled","ad_id":"ad-1","request_id":"req-1","asset_url":"${url(asset)}",
                "mime_type":"$mime","click_url":"${url("/click/ad-1")}","tracker_click_url":"${url("/landing")}",
                "package_name":"com.example.game","stores":["myket","google_play"],"reward_token":"tok-1"$extra}""")
        }
    }

    /** Runs the main looper until [done] holds, failing after [timeoutMs]. */
    fun awaitMain(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Each pass runs pending main-looper work and then sleeps briefly so that server and
        // background threads can make progress before done is checked again.
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // A last idle and check count a result that lands at the deadline. Otherwise the assertion
        // fails with "timed out".
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("timed out", done())
    }

    fun initialize(appId: String = "app-1"): Boolean? {
        var result: Boolean? = null
        CyreLinManager.initialize(app, AdConfig(appId)) { result = it }
        awaitMain { result != null }
        return result
    }

    /** Requests an ad the way an app does and waits for the callback's result. */
    fun load(ad: InterstitialAd, timeoutMs: Long = InterstitialAd.DEFAULT_REQUEST_TIMEOUT_MS): AdLoadResult {
        var loaded: AdLoadResult? = null
        ad.requestAd(app, timeoutMs, object : AdLoadCallback {
            override fun onResult(result: AdLoadResult) { loaded = result }
        })
        awaitMain(15_000) { loaded != null }
        // awaitMain has already asserted that loaded is set, so the !! cannot throw here.
        return loaded!!
    }

    fun loadedAd(placement: String = "home"): Pair<InterstitialAd, String> {
        initialize()
        val ad = CyreLinManager.getInterstitialAd(placement)
        // The cast throws if the load failed, so a caller gets the ad and its id only after a
        // successful load.
        return ad to (load(ad) as AdLoadResult.Success).adId
    }

    /** Records each AdListener event by name. */
    class Events : AdListener() {
        val seen = CopyOnWriteArrayList<String>()
        override fun onAdShown() { seen += "shown" }
        override fun onAdFailedToShow(error: AdError) { seen += "failed:${error.code}" }
        override fun onAdClicked() { seen += "clicked" }
        override fun onAdDismissed() { seen += "dismissed" }
        override fun onRewarded() { seen += "rewarded" }
    }
}
