/*
 * Checks CyreLinManager.initialize against the mock server. The app id is sent in the X-App-Id
 * header of a POST; a 401 answers false at once while 503 responses are retried; a blank id or a
 * response without property_id answers false. It also checks that calls made during a handshake
 * share it, that shutdown resets the manager, and that getInterstitialAd needs initialization and
 * a non-blank placement.
 */
package com.obderio.cyrelin

import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class InitializeTest : SdkTest() {

    @Test
    fun initializeHandshakesAndReportsTrue() {
        assertEquals(true, initialize("app-1"))
        val request = requestsTo("/v1/sdk/initialize").single()
        assertEquals("POST", request.method)
        assertEquals("app-1", request.getHeader("X-App-Id"))
        assertTrue(CyreLinManager.isInitialized())
    }

    @Test
    fun refusedAppIdReportsFalseWithoutRetry() {
        routes["/v1/sdk/initialize"] = { MockResponse().setResponseCode(401) }
        assertEquals(false, initialize("other-app"))
        // Only one request is made: a 401 is not retried, unlike the 503 case below.
        assertEquals(1, requestsTo("/v1/sdk/initialize").size)
    }

    @Test
    fun serverErrorsAreRetriedUntilTheHandshakeSucceeds() {
        var calls = 0
        // The first two calls answer 503 and the third succeeds, so a count of 3 shows two
        // retries.
        routes["/v1/sdk/initialize"] = {
            if (++calls < 3) MockResponse().setResponseCode(503) else json("""{"property_id":"p1"}""")
        }
        assertEquals(true, initialize())
        assertEquals(3, calls)
    }

    @Test
    fun blankAppIdOrResponseWithoutPropertyIdReportsFalse() {
        assertEquals(false, initialize(" "))
        // Resets the manager so that the next initialize starts its own handshake.
        CyreLinManager.shutdown()
        routes["/v1/sdk/initialize"] = { json("{}") }
        assertEquals(false, initialize())
    }

    @Test
    fun callDuringHandshakeIsQueuedAndLaterCallAnswersAtOnce() {
        // The 300 ms body delay keeps the first handshake in flight while the second call is made.
        // Both callbacks get true from one request, and a call made after completion answers
        // synchronously, before any looper run.
        routes["/v1/sdk/initialize"] = { json("""{"property_id":"p1"}""").setBodyDelay(300, java.util.concurrent.TimeUnit.MILLISECONDS) }
        val results = mutableListOf<Boolean>()
        CyreLinManager.initialize(app, AdConfig("app-1")) { results += it }
        CyreLinManager.initialize(app, AdConfig("app-1")) { results += it }
        awaitMain { results.size == 2 }
        assertEquals(listOf(true, true), results)
        assertEquals(1, requestsTo("/v1/sdk/initialize").size)
        var immediate: Boolean? = null
        CyreLinManager.initialize(app, AdConfig("app-1")) { immediate = it }
        assertEquals(true, immediate)
    }

    @Test
    fun shutdownThenInitializeAgain() {
        assertEquals(true, initialize())
        CyreLinManager.shutdown()
        assertFalse(CyreLinManager.isInitialized())
        assertThrows(IllegalStateException::class.java) { CyreLinManager.getInterstitialAd("home") }
        assertEquals(true, initialize())
        // The initialize after shutdown makes a new handshake request instead of reusing the first
        // one.
        assertEquals(2, requestsTo("/v1/sdk/initialize").size)
    }

    @Test
    fun getInterstitialAdNeedsInitializeAndAPlacement() {
        assertThrows(IllegalStateException::class.java) { CyreLinManager.getInterstitialAd("home") }
        initialize()
        assertThrows(IllegalArgumentException::class.java) { CyreLinManager.getInterstitialAd(" ") }
    }
}
