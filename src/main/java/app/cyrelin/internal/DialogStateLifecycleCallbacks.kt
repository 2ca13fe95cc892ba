/*
 * Saves an image ad dialog's state into the activity's instance bundle and rebuilds it on
 * recreation, and keeps the video ad dialog's playback in step with its host activity. Host
 * activities are matched by class name against the manager's dialogActivityClass and
 * videoDialogActivityClass. Restore takes two steps: onActivityCreated rebuilds the state and sets
 * awaitingRestore, then onActivityResumed shows the dialog if the ad's TTL has not run out. Video
 * playback is paused and its poller removed on pause, restarted on resume, and torn down with
 * listener notification on destroy.
 */
package app.cyrelin.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import android.util.Log
import ads.dialog.AdDialogState
import ads.listener.AdStatusPoller
import com.obderio.cyrelin.CyreLinManager

/**
 * Activity lifecycle hook that saves and restores the image ad dialog across
 * activity recreation, and pauses, resumes and tears down the video ad dialog
 * together with its host activity.
 */
internal class DialogStateLifecycleCallbacks : Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // Only bundles written by onActivitySaveInstanceState carry this flag; missing keys fall
        // back to an empty string, null, 0, false or an empty list.
        if (savedInstanceState?.getBoolean(CyreLinManager.KEY_WAS_SHOWING) == true) {
            CyreLinManager.savedDialogState = AdDialogState(
                imageUrl = savedInstanceState.getString(CyreLinManager.KEY_IMAGE_URL).orEmpty(),
                clickUrl = savedInstanceState.getString(CyreLinManager.KEY_CLICK_URL),
                ttlMs = savedInstanceState.getLong(CyreLinManager.KEY_TTL),
                fetchTime = savedInstanceState.getLong(CyreLinManager.KEY_FETCH_TIME),
                wasShowing = true,
                impressionSent = savedInstanceState.getBoolean(CyreLinManager.KEY_IMPRESSION_SENT),
                stores = savedInstanceState.getStringArrayList(CyreLinManager.KEY_STORES) ?: emptyList(),
                packageName = savedInstanceState.getString(CyreLinManager.KEY_PACKAGE_NAME),
                trackerClickUrl = savedInstanceState.getString(CyreLinManager.KEY_TRACKER_CLICK_URL)
            )
            // The class name is recorded because the recreated activity is a new instance, so
            // resume and destroy can only recognise the host by class.
            CyreLinManager.dialogActivityClass = activity::class.java.name
            CyreLinManager.awaitingRestore = true
            // onActivityResumed restores the dialog.
        }
    }

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) {
        // Resume video playback if the video dialog was paused when this activity paused.
        CyreLinManager.activeVideoDialog?.takeIf { activity::class.java.name == CyreLinManager.videoDialogActivityClass }?.let { videoDlg ->
            check(Looper.myLooper() == Looper.getMainLooper()) { "VideoAdDialog must be driven from the main thread" }
            // Playback is not restarted before the player is prepared or after the dialog closed,
            // and the poller is restarted only while playback has not completed.
            if (videoDlg.dialogShowing && videoDlg.prepared) {
                videoDlg.videoView?.start()
                if (!videoDlg.completed) {
                    // Any old poller is removed first so only one is posted on the handler.
                    videoDlg.progressPoller?.let { videoDlg.handler.removeCallbacks(it) }
                    videoDlg.progressPoller = AdStatusPoller(videoDlg).also {
                        videoDlg.handler.post(it)
                    }
                }
            }
        }

        // Restore image dialog state after activity recreation
        if (CyreLinManager.awaitingRestore && activity::class.java.name == CyreLinManager.dialogActivityClass) {
            // The flag is cleared before the checks, so the restore is tried once even when the
            // code below returns early.
            CyreLinManager.awaitingRestore = false
            val saved = CyreLinManager.savedDialogState?.takeIf { it.wasShowing } ?: return
            val now = System.currentTimeMillis()
            // Example: fetched at 1,000 with a TTL of 30,000 and resumed at 20,000 gives an age of
            // 19,000, which is in range; a negative age from a clock set back also fails the
            // check.
            if (now - saved.fetchTime in 0..saved.ttlMs) {
                CyreLinManager.restoreDialog(activity, saved)
            } else {
                CyreLinManager.getConfig()?.let { config ->
                    if (config.debugMode) Log.d("CyreLin", "Saved ad dialog state expired; not restoring")
                }
                // Expired state is dropped so later saves and restores ignore it.
                CyreLinManager.savedDialogState = null
                CyreLinManager.dialogActivityClass = null
            }
        }
    }

    override fun onActivityPaused(activity: Activity) {
        // Pause video playback and stop the poller while the host activity is paused.
        CyreLinManager.activeVideoDialog?.takeIf { activity::class.java.name == CyreLinManager.videoDialogActivityClass }?.let { videoDlg ->
            check(Looper.myLooper() == Looper.getMainLooper()) { "VideoAdDialog must be driven from the main thread" }
            if (videoDlg.dialogShowing) {
                videoDlg.videoView?.pause()
                videoDlg.updatePlaybackPosition()
                videoDlg.progressPoller?.let { videoDlg.handler.removeCallbacks(it) }
                // Set to null so onActivityResumed has nothing stale to remove and posts a fresh
                // poller.
                videoDlg.progressPoller = null
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Only the host activity writes the state, and only while wasShowing is true; the keys
        // match those read in onActivityCreated.
        if (activity::class.java.name == CyreLinManager.dialogActivityClass && CyreLinManager.savedDialogState?.wasShowing == true) {
            val saved = CyreLinManager.savedDialogState ?: return
            outState.putBoolean(CyreLinManager.KEY_WAS_SHOWING, true)
            outState.putString(CyreLinManager.KEY_IMAGE_URL, saved.imageUrl)
            outState.putString(CyreLinManager.KEY_CLICK_URL, saved.clickUrl)
            outState.putLong(CyreLinManager.KEY_TTL, saved.ttlMs)
            outState.putLong(CyreLinManager.KEY_FETCH_TIME, saved.fetchTime)
            outState.putBoolean(CyreLinManager.KEY_IMPRESSION_SENT, saved.impressionSent)
            // Copied into an ArrayList because the bundle method takes that type.
            outState.putStringArrayList(CyreLinManager.KEY_STORES, ArrayList(saved.stores))
            outState.putString(CyreLinManager.KEY_PACKAGE_NAME, saved.packageName)
            outState.putString(CyreLinManager.KEY_TRACKER_CLICK_URL, saved.trackerClickUrl)
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        if (activity::class.java.name == CyreLinManager.dialogActivityClass) {
            // Dismiss may throw if the window is already gone; finally still clears the reference
            // and the flag and releases resources.
            CyreLinManager.activeDialog?.run {
                try {
                    dialog?.dismiss()
                } catch (e: Exception) {
                    Log.e("CyreLin", "Error closing dialog window", e)
                } finally {
                    dialog = null
                    isShowing = false
                    release()
                }
            }
            CyreLinManager.activeDialog = null

            // On a configuration change the saved state, host class and awaitingRestore flag are
            // kept so the recreated activity can restore; on a real finish they are cleared.
            if (!activity.isChangingConfigurations) {
                CyreLinManager.savedDialogState = null
                CyreLinManager.dialogActivityClass = null
                CyreLinManager.awaitingRestore = false
            }
        }

        // Release video dialog when its host activity is destroyed.
        if (activity::class.java.name == CyreLinManager.videoDialogActivityClass) {
            CyreLinManager.activeVideoDialog?.let { videoDlg ->
                check(Looper.myLooper() == Looper.getMainLooper()) { "VideoAdDialog must be driven from the main thread" }
                // Captured before the teardown below resets dialogShowing, because the listener
                // notification depends on it.
                val wasShowing = videoDlg.dialogShowing
                // The same guarded dismiss and release as for the image dialog.
                try {
                    videoDlg.dialog?.dismiss()
                } catch (e: Exception) {
                    Log.e("CyreLin", "Error closing video dialog window", e)
                } finally {
                    videoDlg.dialog = null
                    videoDlg.dialogShowing = false
                    videoDlg.release()
                }
                // Run the normal dismiss path: clear the reference, tell the manager the
                // dialog closed and notify the listener.
                if (wasShowing) {
                    // Only a dialog that was showing reports dismissal, and listener failures are
                    // logged so the manager fields below are still cleared.
                    try {
                        val closeHandler = videoDlg.listener
                        closeHandler.ad.videoDialog = null
                        CyreLinManager.onVideoDialogClosed(closeHandler.dialogRef.element)
                        closeHandler.ad.adListener?.onAdDismissed()
                    } catch (e: Exception) {
                        Log.e("CyreLin", "Error notifying listener after forced dialog teardown", e)
                    }
                }
            }
            // Cleared whether or not a dialog existed, so a later activity with the same class
            // name is not treated as the video host.
            CyreLinManager.activeVideoDialog = null
            CyreLinManager.videoDialogActivityClass = null
        }
    }
}
