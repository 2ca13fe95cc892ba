/*
 * Plays cached video ads under Robolectric. showVideo serves a 10 s MP4 ad, loads it, shows it on
 * the controller's activity and waits for the dialog. play then stands in for the platform by
 * preparing a MediaPlayer through the shadow VideoView's listener. Tests drive completion, errors,
 * key presses, touches and the activity lifecycle through shadows, and read the dialog's controls
 * by content description with find, which also walks hidden views. Completion reports are read
 * from the mock server with their X-Idempotency-Key header. The shared Events recorder keeps
 * events from every ad a test shows.
 */
package com.obderio.cyrelin

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVideoView
import video.VideoCache

class VideoAdTest : SdkTest() {
    private val controller: ActivityController<Activity> = Robolectric.buildActivity(Activity::class.java).setup()
    private val events = Events()
    private val completionPath = "/v1/sdk/events/video-completion"

    /** Loads and shows a 10 s video ad; [extra] adds ad fields. */
    private fun showVideo(extra: String = "", placement: String = "video") {
        serveAd("video/mp4", "/media/ad.mp4", ""","video_duration_seconds":10$extra""")
        routes["/v1/sdk/events/impression"] = { json("""{"status":"recorded"}""") }
        // putIfAbsent keeps a completion route that a test set before calling showVideo.
        routes.putIfAbsent(completionPath) { json("""{"status":"recorded"}""") }
        initialize()
        val ad = CyreLinManager.getInterstitialAd(placement)
        val adId = (load(ad) as AdLoadResult.Success).adId
        ad.setAdListener(events)
        ad.show(controller.get(), adId)
        // Waits only for the dialog; the impression is checked separately where a test needs it.
        awaitMain { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /** The first view of the shown dialog, hidden ones included, that [match]es. */
    private fun find(view: View = ShadowDialog.getLatestDialog().window!!.decorView, match: (View) -> Boolean): View? =
        if (match(view)) view
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), match) } }

    private fun described(text: String) = find { it.contentDescription == text }!!
    /**
     * The cast throws if the dialog holds no VideoView.
     */
    private val videoView get() = find { it is VideoView } as VideoView
    private val cachedVideos get() = VideoCache.cacheDir.listFiles()!!.size

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Prepares the player as the platform does, then lets the 500 ms first-frame fallback run. */
    private fun play(): MediaPlayer {
        val player = MediaPlayer()
        // A duration of 10_000 ms matches video_duration_seconds 10, so a seek gives a known
        // progress ratio. For example, 9_600 / 10_000 gives 0.96.
        shadowOf(videoView).setDuration(10_000)
        shadowOf(videoView).onPreparedListener.onPrepared(player)
        idleFor(500)
        return player
    }

    /**
     * clone leaves the recorded body unread, so later calls can read the same request again.
     */
    private fun completions() = requestsTo(completionPath).map { it.getHeader("X-Idempotency-Key") to it.body.clone().readUtf8() }

    @Test
    fun playbackStartsAtTheManagerVolumeAndShowsWithOneImpression() {
        initialize()
        // The volume is set before the ad exists, and the player prepared later must start at 0.4.
        CyreLinManager.setVideoVolume(0.4f)
        showVideo()
        // The video URI ends with the single cached file's name, so playback comes from disk.
        assertTrue(shadowOf(videoView).videoURIString.endsWith(VideoCache.cacheDir.listFiles()!!.single().name))
        val player = play()
        assertEquals(0.4f, shadowOf(player).leftVolume)
        assertEquals(ShadowVideoView.START, shadowOf(videoView).currentVideoState)
        assertEquals(listOf("shown"), events.seen)
        awaitMain { requestsTo("/v1/sdk/events/impression").isNotEmpty() }
        assertTrue(requestsTo("/v1/sdk/events/impression").single().body.readUtf8().contains("\"ad_id\":\"ad-1\""))
    }

    @Test
    fun skippableAdCountsDownThenOffersTheCloseButton() {
        // With a 3 s skip offset, the countdown shows and the skip button is gone. After 3_000 ms
        // the skip button appears, and tapping it dismisses the ad and deletes the cached video.
        showVideo(""","skippable":true,"skip_offset_seconds":3""")
        play()
        assertEquals(View.VISIBLE, described("Ad will be skippable soon").visibility)
        assertEquals(View.GONE, described("Skip advertisement").visibility)
        idleFor(3_000)
        assertEquals(View.VISIBLE, described("Skip advertisement").visibility)
        described("Skip advertisement").performClick()
        assertEquals(listOf("shown", "dismissed"), events.seen)
        assertEquals(0, cachedVideos)
    }

    @Test
    fun backKeyClosesOnlyWhenAllowed() {
        showVideo()
        play()
        assertEquals(View.VISIBLE, described("Ad will be closeable soon").visibility)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        ShadowDialog.getLatestDialog().dispatchKeyEvent(back)
        // Without dismissible, back is ignored even after the full 10 s, and the skip button stays
        // gone.
        idleFor(10_000)
        assertEquals(listOf("shown"), events.seen)
        assertEquals(View.GONE, described("Skip advertisement").visibility)
        CyreLinManager.shutdown()

        // This second ad is dismissible, so back closes it at once. The list also holds the first
        // ad's shown event.
        showVideo(""","dismissible":true""", placement = "dismissible")
        play()
        ShadowDialog.getLatestDialog().dispatchKeyEvent(back)
        assertEquals(listOf("shown", "shown", "dismissed"), events.seen)
    }

    @Test
    fun naturalCompletionReportsRewardsAndShowsTheEndCard() {
        showVideo()
        play()
        // Completion rewards the user, shows the skip button as the end card's close, and sends a
        // report with an idempotency key, progress_ratio 1.0 and the served reward_token.
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        assertEquals(listOf("shown", "rewarded"), events.seen)
        assertEquals(View.VISIBLE, described("Skip advertisement").visibility)
        awaitMain { completions().isNotEmpty() }
        val (key, body) = completions().single()
        assertFalse(key.isNullOrBlank())
        assertTrue(body, body.contains("\"progress_ratio\":1.0") && body.contains("\"reward_token\":\"tok-1\""))
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals("dismissed", events.seen.last())

        // An ad with no click-through link rewards the same way.
        CyreLinManager.shutdown()
        // With a null click_url, completion still rewards, and back or the close then dismisses as
        // before.
        showVideo(""","click_url":null""", placement = "no-link")
        play()
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        assertEquals(listOf("shown", "rewarded", "dismissed"), events.seen.takeLast(3))
    }

    @Test
    fun closingReportsOnlyAfterNinetyFivePercent() {
        showVideo(""","dismissible":true""")
        play()
        // 5_000 of 10_000 is a ratio of 0.5, so this close sends no report. The single() below
        // proves that only the 0.96 close reported.
        videoView.seekTo(5_000)
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        CyreLinManager.shutdown()
        showVideo(""","dismissible":true""", placement = "watched")
        play()
        videoView.seekTo(9_600)
        ShadowDialog.getLatestDialog().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        awaitMain { completions().isNotEmpty() }
        // The pause gives any extra report time to arrive before single() counts them.
        Thread.sleep(200)
        assertTrue(completions().single().second.contains("\"progress_ratio\":0.96"))
    }

    @Test
    fun undeliveredCompletionIsQueuedAndSentOnTheNextRequest() {
        val queue = app.getSharedPreferences("cyrelin_video_completion_queue", Context.MODE_PRIVATE)
        // Dropping the connection after the request makes delivery fail, so the report is queued
        // in shared preferences and its first key is recorded.
        routes[completionPath] = { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        showVideo()
        play()
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        awaitMain { queue.all.isNotEmpty() }
        val firstKey = completions().first().first

        routes[completionPath] = { json("""{"status":"recorded"}""") }
        serveAd()
        // The next ad request sends the queued report with the same idempotency key and empties
        // the queue.
        load(CyreLinManager.getInterstitialAd("next"))
        awaitMain { queue.all.isEmpty() }
        assertEquals(firstKey, completions().last().first)

        // One the server rejects is dropped, not queued.
        routes[completionPath] = { MockResponse().setResponseCode(400) }
        CyreLinManager.shutdown()
        showVideo(placement = "rejected")
        play()
        val sent = completions().size
        shadowOf(videoView).onCompletionListener.onCompletion(null)
        awaitMain { completions().size > sent }
        Thread.sleep(200)
        assertTrue(queue.all.isEmpty())
    }

    @Test
    fun tapOpensTheAdUnlessItStartsInTheGestureArea() {
        showVideo()
        play()
        val height = controller.get().resources.displayMetrics.heightPixels.toFloat()
        val view = videoView
        // A touch 2 px above the bottom of the display falls in the gesture area, so the following
        // click is ignored.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, height - 2, 0))
        view.performClick()
        assertEquals(listOf("shown"), events.seen)
        // A touch at 10,10 opens the ad. With no store package installed, the landing URL is
        // launched and the ad is dismissed.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.performClick()
        assertEquals(listOf("shown", "clicked", "dismissed"), events.seen)
        assertEquals(url("/landing"), shadowOf(controller.get()).nextStartedActivity.dataString)
    }

    @Test
    fun failuresBeforeTheAdShows() {
        showVideo(placement = "error")
        // Player errors map to codes: MEDIA_ERROR_UNKNOWN gives VIDEO_PLAYBACK_ERROR and
        // MEDIA_ERROR_SERVER_DIED gives VIDEO_SERVER_DIED. No shown event is reported because play
        // was never called.
        shadowOf(videoView).onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        showVideo(placement = "died")
        shadowOf(videoView).onErrorListener.onError(null, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0)
        showVideo(placement = "stalled")
        // This ad is never prepared, so 40 s of idling lets the playback timeout fire with
        // VIDEO_TIMEOUT.
        idleFor(40_000)
        serveAd("video/mp4", "/media/ad.mp4")
        val ad = CyreLinManager.getInterstitialAd("missing")
        val adId = (load(ad) as AdLoadResult.Success).adId
        ad.setAdListener(events)
        // Deleting the cached file before show makes show fail with ASSET_LOAD_FAILED.
        VideoCache.cacheDir.listFiles()!!.forEach { it.delete() }
        ad.show(controller.get(), adId)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("failed:VIDEO_PLAYBACK_ERROR", "failed:VIDEO_SERVER_DIED", "failed:VIDEO_TIMEOUT", "failed:ASSET_LOAD_FAILED"), events.seen)
        assertNull(CyreLinManager.activeVideoDialog)
    }

    @Test
    fun volumeAndHostActivityReachThePlayer() {
        showVideo()
        val player = play()
        // Volume changes made during playback reach the player after an idle. Muting sets it to 0,
        // and unmuting restores 0.3.
        CyreLinManager.setVideoVolume(0.3f)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.3f, shadowOf(player).leftVolume)
        CyreLinManager.setVideoMuted(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0f, shadowOf(player).leftVolume)
        CyreLinManager.setVideoMuted(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0.3f, shadowOf(player).leftVolume)

        val view = videoView
        // The host activity's pause and resume pause and restart playback, and its destruction
        // dismisses the ad and clears the active video dialog.
        controller.pause()
        assertEquals(ShadowVideoView.PAUSE, shadowOf(view).currentVideoState)
        controller.resume()
        assertEquals(ShadowVideoView.START, shadowOf(view).currentVideoState)
        controller.pause().stop().destroy()
        assertEquals(listOf("shown", "dismissed"), events.seen)
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertNull(CyreLinManager.activeVideoDialog)
    }
}
