/*
 * Presents an image ad in a full-screen dialog and reports its life to an AdEventListener. show
 * builds the views and hands the image view to ImageCache.loadInto with two callback objects. The
 * window opens only when ContentLoadedAction calls onImageLoaded; ImageErrorAction calls
 * onImageFailed instead. dialog, isShowing and loadJob are the shared state: release clears all
 * three, and both late callbacks return early once dialog is null, so a load that finishes after a
 * dismiss does nothing. The activity is held weakly, so each step checks that it is still there.
 */
package ads.listener

import adclick.StoreLinkHandler
import ads.network.CyreLinClient
import ads.network.ImpressionTrackingTask
import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import com.obderio.cyrelin.AdError
import com.obderio.cyrelin.internal.model.AdResponse
import com.obderio.cyrelin.internal.model.ImpressionRequest
import imageloader.ImageCache
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The image ad: a full-screen dialog over the activity with the ad's image and a close button.
 * It appears once the image is loaded and reports to [listener] by AdEventListener's names.
 * Must be driven from the main thread.
 */
internal class AdPopupDialog(
    context: Activity,
    private val adResponse: AdResponse,
    private val networkClient: CyreLinClient,
    private val adClickHandler: StoreLinkHandler,
    private val listener: AdEventListener,
    // True when the impression was already sent, as for a dialog restored after recreation.
    private val isAlreadyLogged: Boolean,
) {
    /**
     * Held weakly so that a pending image load does not keep a closed activity in memory; every
     * use has to cope with null.
     */
    private val activityRef = WeakReference(context)
    var dialog: Dialog? = null
    /**
     * Set only after the window has actually opened; dismiss uses it to decide whether
     * onAdDismissed is due.
     */
    var isShowing = false
    private var loadJob: Job? = null

    /** Builds the dialog and starts loading the image; nothing shows until it has loaded. */
    fun show() {
        // A collected activity ends the call silently, while a finishing or destroyed one is
        // reported as a failure.
        val activity = activityRef.get() ?: return
        if (activity.isFinishing || activity.isDestroyed) {
            listener.onAdFailed(AdError("ACTIVITY_UNAVAILABLE", "Activity is not valid"))
            return
        }
        // A second call while a dialog exists, whether still loading or shown, is ignored, so each
        // popup runs at most one image load.
        if (dialog != null) return
        val image = ImageView(activity).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            contentDescription = "Advertisement"
            setOnClickListener { onClick() }
        }
        val close = ImageButton(activity).apply {
            // 48 dp converted to pixels: at density 2.0 the button is 96 px square.
            val size = (48 * resources.displayMetrics.density).toInt()
            layoutParams = FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.END)
            contentDescription = "Close advertisement"
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            setBackgroundColor(Color.argb(110, 0, 0, 0))
            setOnClickListener { dismiss() }
        }
        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            addView(image)
            addView(close)
        }
        // Created here but not shown; Dialog.show happens only in onImageLoaded.
        dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply {
            setContentView(root)
            // The back key cancels the dialog, which closes the ad like the close button.
            setOnCancelListener { this@AdPopupDialog.dismiss() }
        }
        // A null assetUrl is passed on as an empty string. The returned Job is kept so that
        // release can cancel the load.
        loadJob = ImageCache.loadInto(image, adResponse.assetUrl.orEmpty(), ImageErrorAction(this), ContentLoadedAction(this))
    }

    internal fun onImageLoaded() {
        // A null dialog means the popup was dismissed or released while the image loaded, so the
        // late result is dropped.
        val shown = dialog ?: return
        val activity = activityRef.get()
        // The activity may have gone away during the download, so the popup is released and
        // reported as failed rather than shown.
        if (activity == null || activity.isFinishing || activity.isDestroyed) {
            release()
            listener.onAdFailed(AdError("ACTIVITY_UNAVAILABLE", "Activity is not valid"))
            return
        }
        // The window opens first, then isShowing is set, then onAdShown and the impression follow,
        // so a dismiss triggered from onAdShown already counts as dismissing a shown ad.
        shown.show()
        isShowing = true
        listener.onAdShown()
        // Skipped for a dialog whose impression was already sent, so an ad sends one impression.
        if (!isAlreadyLogged) sendImpression()
    }

    internal fun onImageFailed(error: Exception) {
        // Ignored after a dismiss or release, the same way onImageLoaded is.
        if (dialog == null) return
        release()
        listener.onAdFailed(AdError("ASSET_LOAD_FAILED", "Failed to load ad image: ${error.message}"))
    }

    /**
     * The timestamp is the current UTC time with milliseconds and a literal Z; a missing requestId
     * or adId becomes an empty string.
     */
    private fun sendImpression() {
        val request = ImpressionRequest(
            adResponse.requestId ?: "",
            adResponse.adId ?: "",
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
            null,
            null
        )
        // Marked sent before it goes, so a dialog recreated meanwhile does not send it again.
        listener.onAdLoaded()
        // The request runs on the network client's scope, not on loadJob, so release and dismiss
        // do not cancel it.
        networkClient.scope.launch { ImpressionTrackingTask(networkClient, request)() }
    }

    private fun onClick() {
        // The activity may already be null here; it is passed on as it is.
        adClickHandler.handleAdClick(activityRef.get(), adResponse)
        listener.onAdClicked()
        // A click also closes the ad, so the listener hears onAdClicked and then onAdDismissed if
        // the ad had appeared.
        dismiss()
    }

    /** Closes the dialog; onAdDismissed is told only when it had appeared. */
    fun dismiss() {
        // Read first because release clears isShowing.
        val wasShowing = isShowing
        try {
            // An error while closing the window is only logged, and finally still resets the
            // state, so the popup is not left half closed.
            dialog?.dismiss()
        } catch (e: Exception) {
            Log.e("CyreLin", "Error dismissing ad dialog", e)
        } finally {
            release()
        }
        if (wasShowing) listener.onAdDismissed()
    }

    /** Stops a running image load and forgets the window. */
    fun release() {
        // The job is cancelled and dialog nulled; a callback that still arrives finds no dialog
        // and returns.
        loadJob?.cancel()
        loadJob = null
        dialog = null
        isShowing = false
    }
}
