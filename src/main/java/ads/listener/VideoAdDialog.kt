/*
 * Plays an already-downloaded video ad in a full-screen dialog over an activity, measures how much
 * of it was watched, and reports impression, completion, reward, click and dismissal. show() locks
 * the orientation and builds the dialog. Once the window is shown, the video URI is set and a
 * watchdog is posted. When the video is prepared, startPlayback starts it, schedules a fallback
 * call to onVideoShown, restarts the watchdog and posts an AdStatusPoller. Completion, playback
 * error, watchdog timeout, tapping the video, the close button and the back key all end either in
 * dismiss() or in a failure path that reports to the listener; both call release(). The flags
 * dialogShowing, shownHandled, completed and impressionSent keep each callback and report to a
 * single run, and show() and dismiss() refuse to run off the main thread.
 */
package ads.listener

import ads.network.ImpressionTrackingTask
import ads.network.CyreLinClient
import adclick.StoreLinkHandler
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.VideoView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.cyrelin.internal.VideoDialogFailureHandler
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.CyreLinManager
import com.obderio.cyrelin.internal.model.AdResponse
import com.obderio.cyrelin.internal.model.ImpressionRequest
import com.obderio.cyrelin.internal.model.VideoCompletionRequest
import kotlinx.coroutines.launch
import video.EnqueueCompletionLambda
import video.VideoCompletionReporter
import java.io.File
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * One instance covers one showing. release() deletes the video file and clears the activity
 * reference, so a later show() returns at the activity check without calling the listener.
 */
internal class VideoAdDialog(
    activity: Activity,
    private val adData: AdResponse,
    /**
     * Path to the already-downloaded video on disk.
     */
    private val localVideoFile: File,
    val networkClient: CyreLinClient,
    private val adClickHandler: StoreLinkHandler,
    val listener: VideoDialogFailureHandler,
    initialVolume: Float
) {
    /**
     * A weak reference does not keep the activity alive; every use goes through get() and handles
     * null.
     */
    private val activityRef = WeakReference(activity)
    /**
     * The application context outlives the activity; it is handed to the completion task, which
     * may run after teardown.
     */
    private val appContext: Context = activity.applicationContext
    /**
     * Clamped to 0..1, so 1.5 becomes 1.0 and -0.2 becomes 0. It is applied to the player only in
     * startPlayback.
     */
    var volume = initialVolume.coerceIn(0f, 1f)
    /**
     * A null, empty or whitespace-only clickUrl counts as no click-through. This decides whether
     * natural completion stays on the last frame and sets the default for back-key dismissal.
     */
    private val hasClickThrough = !adData.clickUrl.isNullOrBlank()

    /**
     * Whether the close button is revealed once the skip delay has elapsed.
     */
    private val skippable = adData.skippable == true

    /**
     * Whether the back key closes the ad before the close button is shown.
     * Set explicitly via [AdResponse.dismissible]; otherwise it is
     * allowed only for ads without a click-through URL.
     */
    private val backDismissable = adData.dismissible ?: !hasClickThrough

    /**
     * How long a *skippable* ad must play (since first frame) before its
     * close button becomes visible/tappable.
     */
    private val skipDelayMillis: Long = (adData.skipOffsetSeconds ?: 0).coerceAtLeast(0) * 1000L

    /**
     * The show, watchdog and poller runnables are all posted here, so removeCallbacks with the
     * stored instance cancels them.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Null before show() and after teardown.
     */
    var dialog: Dialog? = null
    var videoView: VideoView? = null
    private var progressBar: ProgressBar? = null
    private var closeButton: FrameLayout? = null
    private var countdownView: CountdownView? = null
    /**
     * Assigned in startPlayback when the video is prepared and cleared in release().
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * True from a successful show() until dismiss or a failure path. Late callbacks check it and
     * do nothing after teardown.
     */
    var dialogShowing = false
    /**
     * Set once prepared; this class never resets it.
     */
    var prepared = false
    /**
     * Makes onVideoShown act once, whether render-start, the 500 ms timer or completion triggers
     * it.
     */
    private var shownHandled = false

    private var showRunnable: Runnable? = null
    // Fires if neither completion nor error arrives within the watchdog
    // timeout after loading starts; posted again when playback starts.
    private var watchdogRunnable: Runnable? = null
    /**
     * Posted on handler as a Runnable; every place that clears it also removes its callbacks.
     */
    var progressPoller: AdStatusPoller? = null
    /**
     * The highest playback position seen, in ms. It never decreases, so seeking backwards does not
     * lower the reported progress.
     */
    private var maxPosition = 0
    /**
     * The largest duration the VideoView has reported. Non-positive readings never replace it.
     */
    private var duration = 0
    /**
     * Chooses between the failure path (ad never shown) and a normal dismiss in the timeout and
     * error handlers.
     */
    private var adShown = false
    /**
     * Ensures completion is reported at most once across completion, error, timeout and dismiss.
     */
    var completed = false
    private var impressionSent = false
    /**
     * Restored and cleared in release(), or in show() if building the dialog throws.
     */
    private var savedOrientation: Int? = null
    /**
     * Zero means no click yet; used for the 500 ms click debounce.
     */
    private var lastClickTime = 0L
    /**
     * Written on ACTION_DOWN by the touch listener and read by the click listener for the same
     * gesture.
     */
    private var touchInGestureArea = false
    /**
     * Once true, the back key closes the ad even if backDismissable is false.
     */
    private var endCardShown = false

    // Must be called on the main thread.
    fun show() {
        // check() throws IllegalStateException when called from any other thread.
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "VideoAdDialog must be driven from the main thread"
        }
        // If the activity has already been collected, this returns without notifying the listener.
        val activity = activityRef.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) {
            listener.handleDialogFailure(
                AdError(
                    "ACTIVITY_UNAVAILABLE",
                    "Activity is not valid"
                )
            )
            return
        }
        // A second call while the ad is showing is ignored.
        if (dialogShowing || dialog?.isShowing == true) return
        // Checked before the orientation is touched, so this early return has nothing to restore.
        if (!localVideoFile.exists()) {
            listener.handleDialogFailure(
                AdError(
                    "ASSET_LOAD_FAILED",
                    "Cached video file is missing"
                )
            )
            return
        }
        try {
            // Lock the current orientation while the ad plays.
            savedOrientation = activity.requestedOrientation
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            // Building the dialog does not start loading; the show listener does that.
            dialog = createDialog(activity)
            dialog?.show()
            // startPlayback ignores a prepared video unless this flag is already true.
            dialogShowing = true
        } catch (e: Exception) {
            // Same restore logic as release(), because a failed show never reaches release().
            activityRef.get()?.let { act ->
                savedOrientation?.let {
                    try {
                        act.requestedOrientation = it
                    } catch (ex: Exception) {
                        Log.e("CyreLin", "Error restoring activity orientation", ex)
                    }
                }
                savedOrientation = null
            }
            listener.handleDialogFailure(
                AdError(
                    "SHOW_FAILED",
                    "Failed to create dialog: ${e.message}"
                )
            )
            dialogShowing = false
        }
    }

    private fun onVideoShown() {
        // Does nothing after teardown or on a repeat trigger.
        if (!dialogShowing || shownHandled) return
        shownHandled = true
        // If render-start arrives first, the pending 500 ms fallback is cancelled so it cannot run
        // again.
        showRunnable?.let(handler::removeCallbacks)
        showRunnable = null
        progressBar?.visibility = View.GONE
        adShown = true
        listener.ad.adListener?.onAdShown()

        if (!impressionSent) {
            impressionSent = true
            val activity = activityRef.get()
            // The window value is used only when it is in 0..1. The default of -1 (no override)
            // falls through to the system setting.
            val brightness = if (activity != null) {
                val windowAttr = activity.window?.attributes?.screenBrightness ?: -1f
                if (windowAttr in 0f..1f) {
                    windowAttr
                } else {
                    try {
                        // The setting is divided by the platform maximum. 255 is used when that
                        // resource is missing, non-positive or unreadable; for example, 128 / 255
                        // gives about 0.50.
                        val systemBrightness = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
                        // Try to get the actual max brightness from system resources
                        val resId = Resources.getSystem().getIdentifier(
                            "config_screenBrightnessSettingMaximum",
                            "integer",
                            "android"
                        )
                        val maxBrightness = if (resId != 0) {
                            try {
                                val maxBrightnessResult = Resources.getSystem().getInteger(resId)
                                if (maxBrightnessResult > 0) {
                                    maxBrightnessResult.toFloat()
                                } else {
                                    255f
                                }
                            } catch (_: Exception) {
                                255f
                            }
                        } else {
                            255f
                        }

                        (systemBrightness / maxBrightness).coerceIn(0f, 1f)
                    } catch (e: Settings.SettingNotFoundException) {
                        -1f
                    }
                }

            } else {
                -1f
            }

            // The timestamp is ISO-8601 in UTC with milliseconds. A missing requestId or adId is
            // sent as an empty string.
            val impressionRequest = ImpressionRequest(
                adData.requestId ?: "",
                adData.adId ?: "",
                SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.US
                ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
                brightness,
                null
            )

            // impressionSent is already true here, so a skipped impression is not retried later.
            if (!networkClient.isInitialized) {
                Log.e("CyreLin", "Impression tracking skipped: NetworkClient not initialized")
            } else {
                // Launched on the client's coroutine scope, so the network call does not block the
                // main thread.
                networkClient.scope.launch { ImpressionTrackingTask(networkClient, impressionRequest)() }
            }
        }
        // Countdown length for non-skippable ads; absent when the ad has no
        // positive duration.
        val autoDismissMs = adData.videoDurationSeconds?.takeIf { it > 0 }?.let { it * 1000L }

        if (skippable) {
            // Skip button: countdown first, then reveal it.
            if (skipDelayMillis <= 0L) {
                // A zero delay reveals the close button as soon as the video is shown.
                showEndCard()
            } else {
                countdownView?.apply {
                    visibility = View.VISIBLE
                    // When the countdown ends, the close button is revealed.
                    start(skipDelayMillis) { showEndCard() }
                }
            }
        } else if (autoDismissMs != null) {
            // Non-skippable ad: the countdown only displays the remaining
            // time; nothing happens when it ends.
            countdownView?.apply {
                visibility = View.VISIBLE
                // The empty callback means the countdown ends with no effect.
                start(autoDismissMs) { }
            }
        }
    }

    /**
     * Hides [countdownView], reveals [closeButton] and lets the back key
     * close the ad. Called once the skip countdown reaches zero.
     */
    private fun showEndCard() {
        // Ignored after dismiss. Besides the button, endCardShown also unlocks the back key in the
        // dialog's key listener.
        if (dialogShowing) {
            endCardShown = true
            countdownView?.visibility = View.GONE
            closeButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Known duration plus 30 s, so a 20 s video gives 50000 ms. An unknown or non-positive
     * duration gives 90000 ms.
     */
    private fun getWatchdogTimeoutMs(): Long {
        val dur = adData.videoDurationSeconds?.takeIf { it > 0 }?.let { it * 1000L }
        return if (dur == null) 90_000L else dur + 30_000L
    }

    /**
     * Only raises the stored duration and maxPosition. VideoView reports -1 before preparation,
     * and that never lowers anything.
     */
    fun updatePlaybackPosition() {
        val current = videoView ?: return
        val dur = current.duration
        if (dur > duration) {
            duration = dur
        }
        val pos = current.currentPosition
        if (pos > maxPosition) {
            maxPosition = pos
        }
    }

    /**
     * Falls back in order: the recorded maximum, the view's current duration, the ad's seconds ×
     * 1000, then 0, which makes progress 0.
     */
    private fun getDurationMs(): Int {
        if (duration > 0) return duration
        videoView?.duration?.takeIf { it > 0 }?.let {
            return it
        }
        adData.videoDurationSeconds?.takeIf { it > 0 }?.let {
            return it * 1000
        }
        return 0
    }

    private fun onPlaybackTimeout() {
        Log.e(
            "CyreLin",
            "Video playback watchdog fired; no completion or error callback within ${getWatchdogTimeoutMs()}ms"
        )
        // Must run before release(), which nulls videoView and the poller.
        finishIfWatched()
        // If the ad was never shown, the listener gets a failure and onAdDismissed is not called.
        // Otherwise dismiss() sends the normal dismissal.
        if (!adShown) {
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                Log.e("CyreLin", "Error closing dialog window after playback watchdog timeout", e)
            } finally {
                // The finally block releases resources even if closing the window throws.
                dialog = null
                dialogShowing = false
                release()
            }
            listener.handleDialogFailure(
                AdError(
                    "VIDEO_TIMEOUT",
                    "Video playback stalled before showing"
                )
            )
        } else {
            dismiss()
        }
    }

    private fun finishIfWatched() {
        // Once completion has been sent, later calls do nothing.
        if (completed) return
        updatePlaybackPosition()
        // Stops polling so no further position updates follow the final reading.
        progressPoller?.let(handler::removeCallbacks)
        progressPoller = null

        val dur = getDurationMs()
        // For example, maxPosition 28600 of 30000 ms gives 0.953, so completion is sent with 28 s.
        // At 28000 ms (0.933) it returns, and completed stays false so a later call may still
        // report.
        val progressPct = if (dur > 0) {
            (maxPosition.toFloat() / dur.toFloat()).coerceIn(0f, 1f)
        } else {
            0f
        }

        val skippedEarly = progressPct < 0.95f
        if (skippedEarly) {
            return
        }

        completed = true
        // Whole seconds from maxPosition; anything under 1000 ms becomes null.
        sendCompletion(progressPct, (maxPosition / 1000).takeIf { it > 0 })
    }

    /**
     * Children are added in order video, spinner, close button, countdown, so later ones draw
     * above the video.
     */
    private fun createLayout(activity: Activity): FrameLayout {
        val root = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        val video = VideoView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            ).apply {
                gravity = Gravity.CENTER
            }
            setOnPreparedListener { player -> startPlayback(player) }
            setOnCompletionListener {
                // Skipped after teardown or if finishIfWatched already reported completion.
                if (dialogShowing && !completed) {
                    // A video that finishes before render-start or the 500 ms timer still triggers
                    // the shown callback and the impression.
                    onVideoShown()
                    watchdogRunnable?.let(handler::removeCallbacks)
                    watchdogRunnable = null
                    updatePlaybackPosition()
                    progressPoller?.let(handler::removeCallbacks)
                    progressPoller = null
                    completed = true
                    countdownView?.reset()
                    // Natural completion always reports a ratio of 1, so sendCompletion also fires
                    // onRewarded.
                    sendCompletion(
                        1f,
                        (getDurationMs() / 1000).takeIf { it > 0 }
                    )
                    // Ads with a click-through URL stay on the last frame
                    // with the close button; others close right away.
                    if (hasClickThrough) {
                        showEndCard()
                    } else {
                        dismiss()
                    }
                }
            }
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // does not fire its completion listener.
            setOnErrorListener { _, what, extra ->
                onPlaybackError(what, extra)
                true
            }
            // Returning false leaves other info handling unchanged.
            setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    onVideoShown()
                }
                false
            }
            // Track whether the touch started in the system gesture area
            // along the bottom edge; clicks starting there are ignored.
            setOnTouchListener { v, event ->
                if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    // For example, at density 2.75 the 24 dp minimum is 66 px. On a 2400 px tall
                    // display with no gesture inset, a touch starting at rawY 2334 or lower on
                    // screen counts as inside the area.
                    val rawY = event.rawY
                    val insets = ViewCompat.getRootWindowInsets(v)
                        ?.getInsets(WindowInsetsCompat.Type.systemGestures())
                    val gestureInset = maxOf(
                        insets?.bottom ?: 0,
                        (24 * activity.resources.displayMetrics.density).toInt()
                    )
                    touchInGestureArea = rawY >= activity.resources.displayMetrics.heightPixels - gestureInset
                }
                // Returns false so the click listener still receives the gesture.
                false
            }
            setOnClickListener {
                if (!touchInGestureArea) {
                    val now = SystemClock.elapsedRealtime()
                    // Clicks within 500 ms of the previous accepted click are dropped.
                    if (lastClickTime == 0L || now - lastClickTime >= 500L) {
                        lastClickTime = now
                        // The activity may be null here; it is passed to the handler as is.
                        adClickHandler.handleAdClick(activityRef.get(), adData)
                        listener.ad.adListener?.onAdClicked()
                        dismiss()
                    }
                }
            }
        }
        videoView = video
        root.addView(video)

        // The spinner shows while loading; onVideoShown hides it.
        val progress = ProgressBar(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
        }
        progressBar = progress
        root.addView(progress)

        val close = createCloseButton(activity)
        closeButton = close
        // Hidden until showEndCard() reveals it.
        close.visibility = View.GONE
        root.addView(close)

        // A 32 dp circle with a 24 dp margin is centred 40 dp from the top and end edges. That is
        // the same centre as the 48 dp close button with its 16 dp margin, so the button appears
        // where the countdown was.
        val countdown = CountdownView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(
                (32 * resources.displayMetrics.density).toInt(),
                (32 * resources.displayMetrics.density).toInt()
            ).apply {
                gravity = Gravity.TOP or Gravity.END
                (24 * resources.displayMetrics.density).toInt().let { m ->
                    setMargins(m, m, m, m)
                }
            }
            // The accessibility text depends on whether the countdown leads to a close button.
            contentDescription = if (skippable) "Ad will be skippable soon" else "Ad will be closeable soon"
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.argb(110, 0, 0, 0))
            }
        }
        countdownView = countdown
        countdown.visibility = View.GONE
        root.addView(countdown)

        return root
    }

    private fun createDialog(activity: Activity): Dialog {
        // A full-screen platform theme without a title bar.
        val themeId = android.R.style.Theme_Black_NoTitleBar_Fullscreen
        return Dialog(activity, themeId).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Not cancelable, so the back key closes the dialog only through the key listener
            // below.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            // The back key is always consumed; it simply does nothing until it is allowed.
            setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (backDismissable || endCardShown) {
                        this@VideoAdDialog.dismiss()
                    }
                    true
                } else {
                    false
                }
            }

            window?.apply {
                setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Transparent, edge-to-edge window that also draws into a
                // display cutout, with the system bars hidden.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                WindowCompat.setDecorFitsSystemWindows(this, false)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    attributes = attributes.apply {
                        layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
                // The system bars stay hidden, but a swipe shows them briefly.
                WindowInsetsControllerCompat(this, decorView).apply {
                    hide(WindowInsetsCompat.Type.systemBars())
                    systemBarsBehavior =
                        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
                // The screen stays on while this window is visible.
                addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }

            setContentView(createLayout(activity))
            // Loading starts only once the window is shown. The watchdog runs from then on, so a
            // video that never prepares also ends in VIDEO_TIMEOUT.
            setOnShowListener {
                videoView?.setVideoURI(Uri.fromFile(localVideoFile))
                // This first watchdog covers loading; startPlayback replaces it once the video is
                // prepared.
                watchdogRunnable = Runnable { onPlaybackTimeout() }.also { handler.postDelayed(it, getWatchdogTimeoutMs()) }
            }
        }
    }

    private fun startPlayback(player: MediaPlayer) {
        // A prepare that arrives after teardown is ignored.
        if (!dialogShowing) return
        prepared = true
        mediaPlayer = player
        // The same volume is applied to the left and right channels.
        player.setVolume(volume, volume)
        try {
            player.isLooping = false
            videoView?.start()
        } catch (e: IllegalStateException) {
            Log.e(
                "CyreLin",
                "Error starting video after prepare (window likely already torn down)",
                e
            )
            return
        }

        val showDelayedRunnable = Runnable {
            onVideoShown()
        }
        showRunnable = showDelayedRunnable
        // A fallback in case MEDIA_INFO_VIDEO_RENDERING_START never arrives.
        handler.postDelayed(showDelayedRunnable, 500)

        val watchdog = Runnable { onPlaybackTimeout() }
        // Replacing the load watchdog restarts the timeout from the start of playback.
        watchdogRunnable?.let(handler::removeCallbacks)
        watchdogRunnable = watchdog
        handler.postDelayed(watchdog, getWatchdogTimeoutMs())

        progressPoller?.let(handler::removeCallbacks)
        // The poller is posted immediately and removed through removeCallbacks wherever it is
        // cleared.
        progressPoller = AdStatusPoller(this).also(handler::post)
    }

    private fun onPlaybackError(what: Int, extra: Int) {
        Log.e("CyreLin", "Video playback error: what=$what extra=$extra")
        // Cancelled first so the watchdog cannot run a second teardown after this one.
        watchdogRunnable?.let(handler::removeCallbacks)
        watchdogRunnable = null
        // Playback that got within 5% of the end before failing still reports completion.
        finishIfWatched()
        if (!adShown) {
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                Log.e("CyreLin", "Error closing dialog window after playback failure", e)
            } finally {
                dialog = null
                dialogShowing = false
                release()
            }
            // MEDIA_ERROR_SERVER_DIED gets its own code; every other error code maps to
            // VIDEO_PLAYBACK_ERROR.
            listener.handleDialogFailure(
                AdError(
                    if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                        "VIDEO_SERVER_DIED"
                    } else {
                        "VIDEO_PLAYBACK_ERROR"
                    },
                    "Video playback error (what=$what, extra=$extra)"
                )
            )
        } else {
            dismiss()
        }
    }

    // Round close button in the top-end corner; tapping it closes the ad.
    private fun createCloseButton(activity: Activity) =
        FrameLayout(activity).apply {
            // A 48 dp touch target around a 32 dp icon.
            val size = (48 * activity.resources.displayMetrics.density).toInt()
            val margin = (16 * activity.resources.displayMetrics.density).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.TOP or Gravity.END
                setMargins(margin, margin, margin, margin)
            }
            contentDescription = "Skip advertisement"
            // dismiss() runs finishIfWatched, so closing before 95% sends no completion and no
            // reward.
            setOnClickListener { dismiss() }
            val innerSize = (32 * activity.resources.displayMetrics.density).toInt()
            addView(
                ImageView(activity).apply {
                    layoutParams = FrameLayout.LayoutParams(innerSize, innerSize).apply {
                        gravity = Gravity.CENTER
                    }
                    setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                    setColorFilter(Color.WHITE)
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        setColor(Color.argb(110, 0, 0, 0))
                    }
                    (6 * activity.resources.displayMetrics.density).toInt().let { pad ->
                        setPadding(pad, pad, pad, pad)
                    }
                    // The icon does not take clicks, focus or accessibility focus, so taps and
                    // announcements go to the outer frame.
                    isClickable = false
                    isFocusable = false
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            )
        }

    // Must be called on the main thread; tears down the dialog and notifies
    // the listener.
    fun dismiss() {
        check(Looper.myLooper() == Looper.getMainLooper()) {
            "VideoAdDialog must be driven from the main thread"
        }
        if (dialogShowing) {
            // Cleared before anything else, so re-entrant calls and late player callbacks find the
            // dialog already closed.
            dialogShowing = false
            // Closing after 95% or more of the video still reports the completion.
            finishIfWatched()
            try {
                dialog?.dismiss()
            } catch (e: Exception) {
                Log.e("CyreLin", "Error dismissing video dialog", e)
            } finally {
                dialog = null
                release()
            }
            // Drops the ad's reference to this dialog and notifies CyreLinManager with the
            // listener's stored reference.
            listener.ad.videoDialog = null
            CyreLinManager.onVideoDialogClosed(listener.dialogRef.element)
            // Only this path calls onAdDismissed; the failure paths call handleDialogFailure
            // instead.
            listener.ad.adListener?.onAdDismissed()
        }
    }

    private fun sendCompletion(progressRatio: Float, playedSeconds: Int?) {
        // Missing ids are sent as empty strings, and rewardToken is passed through unchanged.
        val completionRequest = VideoCompletionRequest(
            adData.requestId ?: "",
            adData.adId ?: "",
            progressRatio,
            playedSeconds,
            adData.rewardToken
        )
        // Each completion report gets its own request ID.
        val completionId = UUID.randomUUID().toString()
        // Runs on the reporter's own scope with the application context, so it does not depend on
        // this dialog staying alive.
        VideoCompletionReporter.scope.launch {
            EnqueueCompletionLambda(appContext, networkClient, completionRequest, completionId)()
        }
        // Reward only when at least 95% of the video was played.
        if (progressRatio >= 0.95f) {
            // Every call from finishIfWatched passes this check, since it sends only at 0.95 or
            // more.
            listener.ad.adListener?.onRewarded()
        }
    }

    /**
     * A second call finds every field already null; deleting the missing file again just has no
     * effect.
     */
    fun release() {
        // Cancels all three posted runnables so none of them runs after teardown.
        showRunnable?.let(handler::removeCallbacks)
        showRunnable = null
        watchdogRunnable?.let(handler::removeCallbacks)
        watchdogRunnable = null
        progressPoller?.let(handler::removeCallbacks)
        progressPoller = null
        countdownView?.reset()
        activityRef.get()?.let { activity ->
            savedOrientation?.let {
                try {
                    activity.requestedOrientation = it
                } catch (ex: Exception) {
                    Log.e("CyreLin", "Error restoring activity orientation", ex)
                }
            }
            savedOrientation = null
        }
        // Listeners are removed before stopPlayback so no further player callbacks reach this
        // instance.
        videoView?.setOnPreparedListener(null)
        videoView?.setOnCompletionListener(null)
        videoView?.setOnErrorListener(null)
        videoView?.setOnInfoListener(null)
        videoView?.stopPlayback()
        // Delete the cached video file regardless of how the ad ended.
        try {
            // The file is deleted even when the ad failed, so this instance cannot be shown again
            // from it.
            localVideoFile.delete()
        } catch (e: Exception) {
            Log.e("CyreLin", "Error deleting cached video file after show", e)
        }
        // After this, show() returns at its first check.
        activityRef.clear()
        videoView = null
        progressBar = null
        closeButton = null
        countdownView = null
        mediaPlayer = null
    }
}
