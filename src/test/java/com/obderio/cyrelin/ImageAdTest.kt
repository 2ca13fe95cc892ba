/*
 * Drives an interstitial image ad from load through show on a Robolectric activity and checks the
 * listener events, the impression request, the dialog and CyreLinManager's saved dialog state at
 * each step. showImageAd sets the server routes, loads through SdkTest.loadedAd, shows on the
 * controller's activity and runs the main looper until the shown event and the impression request
 * have both arrived. view then finds a control in the latest dialog by its exact content
 * description. All tests share one controller and one Events recorder, so an event list that a
 * test asserts includes every show made earlier in the same test.
 */
package com.obderio.cyrelin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.View
import imageloader.ImageCache
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

class ImageAdTest : SdkTest() {
    /**
     * Set up once per test instance, so each test starts with a resumed activity that it can later
     * finish, recreate or destroy.
     */
    private val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
    private val events = Events()

    /**
     * The impression response is a parameter so a test can delay its answer. The click route
     * answers an empty body so that a click request gets a reply.
     */
    private fun showImageAd(impression: () -> MockResponse = { json("""{"status":"recorded"}""") }): InterstitialAd {
        serveAd()
        routes["/v1/sdk/events/impression"] = impression
        routes["/click/ad-1"] = { json("") }
        val (ad, adId) = loadedAd()
        ad.setAdListener(events)
        ad.show(controller.get(), adId)
        // Waiting for both conditions lets the tests read the impression body without racing its
        // delivery.
        awaitMain { events.seen.isNotEmpty() && requestsTo("/v1/sdk/events/impression").isNotEmpty() }
        return ad
    }

    private fun view(description: String): View {
        val found = ArrayList<View>()
        ShadowDialog.getLatestDialog().window!!.decorView
            .findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // findViewsWithText matches any description that contains the text, ignoring case, so
        // "Advertisement" also finds "Close advertisement". The equality filter keeps only the
        // exact one, and first throws if nothing matches.
        return found.first { it.contentDescription == description }
    }

    @Test
    fun shownAdReportsAndSendsOneImpression() {
        val ad = showImageAd()
        assertEquals(listOf("shown"), events.seen)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AdState.SHOWING, ad.state)
        // The body must carry the ad_id and request_id from serveAd's response, and the saved
        // state must mark the impression as sent so that a restore does not send it again.
        val impression = requestsTo("/v1/sdk/events/impression").single().body.readUtf8()
        assertTrue(impression, impression.contains("\"ad_id\":\"ad-1\"") && impression.contains("\"request_id\":\"req-1\""))
        assertEquals(true, CyreLinManager.savedDialogState?.impressionSent)
        assertEquals(Activity::class.java.name, CyreLinManager.dialogActivityClass)
    }

    @Test
    fun clickOpensTheFirstInstalledStoreOrElseTheBrowser() {
        // With this package installed, a click is expected to open a market details intent for the
        // ad's package_name, aimed at that package.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        val ad = showImageAd()
        view("Advertisement").performClick()
        awaitMain { requestsTo("/click/ad-1").isNotEmpty() }
        assertEquals("GET", requestsTo("/click/ad-1").single().method)
        val store = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=com.example.game", store.dataString)
        assertEquals("com.android.vending", store.`package`)
        // A click reports clicked and then dismissed, closes the dialog and returns the ad to
        // IDLE.
        assertEquals(listOf("shown", "clicked", "dismissed"), events.seen)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(AdState.IDLE, ad.state)

        // A second ad is shown after the package is removed, so its click has no installed store
        // and falls back to the tracker_click_url, which serveAd points at /landing.
        val again = CyreLinManager.getInterstitialAd("other")
        again.setAdListener(events)
        val adId = (load(again) as AdLoadResult.Success).adId
        shadowOf(app.packageManager).deletePackage("com.android.vending")
        again.show(controller.get(), adId)
        // The fourth event is this ad's shown, because the recorder still holds the first ad's
        // three events.
        awaitMain { events.seen.size == 4 }
        view("Advertisement").performClick()
        assertEquals(url("/landing"), shadowOf(controller.get()).nextStartedActivity.dataString)
    }

    @Test
    fun closeDismissesAndClearsTheSavedState() {
        val ad = showImageAd()
        // The close button dismisses without a clicked event and clears both the saved state and
        // the active dialog.
        view("Close advertisement").performClick()
        assertEquals(listOf("shown", "dismissed"), events.seen)
        assertNull(CyreLinManager.savedDialogState)
        assertNull(CyreLinManager.activeDialog)
        assertEquals(AdState.IDLE, ad.state)
    }

    @Test
    fun unloadableImageOrFinishingActivityFailsToShow() {
        serveAd()
        val (ad, adId) = loadedAd()
        ad.setAdListener(events)
        // With the cache emptied and the media route removed, show must fetch the image again and
        // receives a 404, so it fails with ASSET_LOAD_FAILED and sends no impression.
        ImageCache.releaseCache()
        routes.remove("/media/ad.png")
        ad.show(controller.get(), adId)
        awaitMain { events.seen.isNotEmpty() }
        assertEquals(listOf("failed:ASSET_LOAD_FAILED"), events.seen)
        assertTrue(requestsTo("/v1/sdk/events/impression").isEmpty())
        assertNull(CyreLinManager.activeDialog)

        val next = CyreLinManager.getInterstitialAd("next")
        next.setAdListener(events)
        // The route is restored so that the next ad loads. Finishing the activity before show then
        // makes show fail with ACTIVITY_UNAVAILABLE.
        routes["/media/ad.png"] = { media("image.png") }
        val nextId = (load(next) as AdLoadResult.Success).adId
        controller.get().finish()
        next.show(controller.get(), nextId)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("failed:ACTIVITY_UNAVAILABLE", events.seen.last())
    }

    @Test
    fun recreationRestoresTheDialogWithoutASecondImpression() {
        // Turned while the impression is still unanswered.
        showImageAd { json("""{"status":"recorded"}""").setHeadersDelay(2, TimeUnit.SECONDS) }
        // Recreates the activity while the impression answer is held back for 2 s. The dialog must
        // be restored and the impression must still go out only once.
        controller.recreate()
        awaitMain { CyreLinManager.activeDialog?.isShowing == true }
        // The pause gives a duplicate impression request time to reach the server before the
        // requests are counted.
        Thread.sleep(500)
        assertEquals(1, requestsTo("/v1/sdk/events/impression").size)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Destroyed for good: the dialog goes and nothing is kept to restore.
        controller.pause().stop().destroy()
        assertNull(CyreLinManager.activeDialog)
        assertNull(CyreLinManager.savedDialogState)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun expiredSavedStateIsDropped() {
        showImageAd()
        // Moving fetchTime back by ttlMs + 1 makes the saved state 1 ms older than its lifetime.
        // For example, with fetchTime 10000 and ttlMs 3000 it becomes 6999.
        CyreLinManager.savedDialogState = CyreLinManager.savedDialogState!!.let { it.copy(fetchTime = it.fetchTime - it.ttlMs - 1) }
        val shown = ShadowDialog.getLatestDialog()
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(CyreLinManager.savedDialogState)
        // The latest dialog is still the one from before the recreation, so the expired state
        // created no new dialog.
        assertTrue(ShadowDialog.getLatestDialog() === shown)
    }
}
