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
        // Only bundles written by onActivitySaveInstanceState carry this flag; a fresh launch has
        // no saved state and skips the restore.
        if (savedInstanceState?.getBoolean("magnet_ad_was_showing") == true) {
            CyreLinManager.savedDialogState = AdDialogState(
                imageUrl = savedInstanceState.getString("magnet_ad_image_url").orEmpty(),
                clickUrl = savedInstanceState.getString("magnet_ad_click_url"),
                ttlMs = savedInstanceState.getLong("magnet_ad_ttl"),
                fetchTime = savedInstanceState.getLong("magnet_ad_fetch_time"),
                wasShowing = true,
                impressionSent = savedInstanceState.getBoolean("magnet_ad_impression_sent"),
                stores = savedInstanceState.getStringArrayList("magnet_ad_stores") ?: emptyList(),
                packageName = savedInstanceState.getString("magnet_ad_package_name"),
                trackerClickUrl = savedInstanceState.getString("magnet_ad_tracker_click_url")
            )
            // The recreated activity is a new object, so onActivityResumed matches it by class
            // name instead.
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
            if (videoDlg.dialogShowing && videoDlg.prepared) {
                videoDlg.videoView?.start()
                if (!videoDlg.completed) {
                    // Any earlier poller is removed before a new one is posted, so two pollers
                    // never run at once.
                    videoDlg.progressPoller?.let { videoDlg.handler.removeCallbacks(it) }
                    videoDlg.progressPoller = AdStatusPoller(videoDlg).also {
                        videoDlg.handler.post(it)
                    }
                }
            }
        }

        // Restore image dialog state after activity recreation
        if (CyreLinManager.awaitingRestore && activity::class.java.name == CyreLinManager.dialogActivityClass) {
            // Cleared before the state and expiry checks, so each recreation attempts a restore
            // only once, even when the state is missing or stale.
            CyreLinManager.awaitingRestore = false
            val saved = CyreLinManager.savedDialogState?.takeIf { it.wasShowing } ?: return
            val now = System.currentTimeMillis()
            // Example: fetched at 1,000 with a ttl of 60,000, the dialog restores until now
            // reaches 61,000. A negative difference also counts as expired.
            if (now - saved.fetchTime in 0..saved.ttlMs) {
                CyreLinManager.restoreDialog(activity, saved)
            } else {
                CyreLinManager.getConfig()?.let { config ->
                    if (config.debugMode) Log.d("CyreLin", "Saved ad dialog state expired; not restoring")
                }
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
                // Nulled so onActivityResumed posts a fresh poller.
                videoDlg.progressPoller?.let { videoDlg.handler.removeCallbacks(it) }
                videoDlg.progressPoller = null
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        // Only the host activity saves state, and only while the dialog is still showing; a
        // dismissed dialog is not carried across recreation.
        if (activity::class.java.name == CyreLinManager.dialogActivityClass && CyreLinManager.savedDialogState?.wasShowing == true) {
            val saved = CyreLinManager.savedDialogState ?: return
            outState.putBoolean("magnet_ad_was_showing", true)
            outState.putString("magnet_ad_image_url", saved.imageUrl)
            outState.putString("magnet_ad_click_url", saved.clickUrl)
            outState.putLong("magnet_ad_ttl", saved.ttlMs)
            outState.putLong("magnet_ad_fetch_time", saved.fetchTime)
            outState.putBoolean("magnet_ad_impression_sent", saved.impressionSent)
            // The bundle needs an ArrayList, so the list is copied into one.
            outState.putStringArrayList("magnet_ad_stores", ArrayList(saved.stores))
            outState.putString("magnet_ad_package_name", saved.packageName)
            outState.putString("magnet_ad_tracker_click_url", saved.trackerClickUrl)
        }
    }

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivityDestroyed(activity: Activity) {
        if (activity::class.java.name == CyreLinManager.dialogActivityClass) {
            // dismiss can throw, for example if the window is already gone. The finally block
            // still clears the reference and releases the dialog.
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

            // On a configuration change the saved state is kept so the new instance can restore
            // it. A real finish drops it.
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
                    try {
                        val closeHandler = videoDlg.listener
                        closeHandler.ad.videoDialog = null
                        val closedDialog = closeHandler.dialogRef.element
                            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
                        CyreLinManager.onVideoDialogClosed(closedDialog)
                        closeHandler.ad.adListener?.onAdDismissed()
                    } catch (e: Exception) {
                        Log.e("CyreLin", "Error notifying listener after forced dialog teardown", e)
                    }
                }
            }
            // Cleared for the host class even when no video dialog was active.
            CyreLinManager.activeVideoDialog = null
            CyreLinManager.videoDialogActivityClass = null
        }
    }
}
