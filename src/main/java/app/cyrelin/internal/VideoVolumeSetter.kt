package app.cyrelin.internal

import android.os.Looper
import com.obderio.cyrelin.CyreLinManager

/**
 * Applies the master [CyreLinManager.videoVolume] value to the active video
 * dialog's player, if a video dialog is showing.
 */
internal val VideoVolumeSetter: () -> Unit = {
    CyreLinManager.activeVideoDialog?.let { videoDlg ->
        val current = CyreLinManager.videoVolume
        check(Looper.myLooper() == Looper.getMainLooper()) { "VideoAdDialog must be driven from the main thread" }
        // Clamped to the player's 0–1 range, e.g. 1.5 becomes 1.0 and -0.2 becomes 0. Both
        // channels get the same value.
        val v = current.coerceIn(0f, 1f)
        videoDlg.volume = v
        videoDlg.mediaPlayer?.setVolume(v, v)
    }
}
