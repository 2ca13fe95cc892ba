package com.obderio.cyrelin

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InitializeTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("cyrelin.baseUrl", server.url("/").toString())
    }

    @After
    fun tearDown() {
        CyreLinManager.shutdown()
        server.shutdown()
    }

    @Test
    fun initializeHandshakesAndReportsTrue() {
        server.enqueue(MockResponse().setBody("""{"property_id":"p1"}"""))
        var result: Boolean? = null
        CyreLinManager.initialize(RuntimeEnvironment.getApplication(), AdConfig("app-1")) { result = it }
        val deadline = System.currentTimeMillis() + 5000
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(true, result)
        val request = server.takeRequest()
        assertEquals("/v1/sdk/initialize", request.path)
        assertEquals("app-1", request.getHeader("X-App-Id"))
        assertTrue(CyreLinManager.isInitialized())
    }
}
