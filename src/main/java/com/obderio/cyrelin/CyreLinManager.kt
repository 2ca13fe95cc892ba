package com.obderio.cyrelin

import adclick.StoreLinkHandler
import android.app.Activity
import android.app.Application
import android.util.Log
import app.cyrelin.internal.CurrentVolumeSetter
import app.cyrelin.internal.DialogStateCallbacks
import app.cyrelin.internal.DialogStateLifecycleCallbacks
import app.cyrelin.internal.NetworkInitializer
import app.cyrelin.internal.VideoVolumeSetter
import ads.dialog.AdDialogState
import ads.listener.AdPopupDialog
import ads.listener.VideoAdDialog
import ads.network.CyreLinClient
import com.obderio.cyrelin.internal.model.AdResponse
import device.signals.MainThreadHandler
import imageloader.ImageCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import video.VideoCache

/**
 * Main manager for CyreLin SDK.
 * Thread-safe singleton for SDK initialization and ad management.
 */
object CyreLinManager {

    internal const val KEY_CLICK_URL = "magnet_ad_click_url"
    internal const val KEY_FETCH_TIME = "magnet_ad_fetch_time"
    internal const val KEY_IMAGE_URL = "magnet_ad_image_url"
    internal const val KEY_IMPRESSION_SENT = "magnet_ad_impression_sent"
    internal const val KEY_PACKAGE_NAME = "magnet_ad_package_name"
    internal const val KEY_STORES = "magnet_ad_stores"
    internal const val KEY_TRACKER_CLICK_URL = "magnet_ad_tracker_click_url"
    internal const val KEY_TTL = "magnet_ad_ttl"
    internal const val KEY_WAS_SHOWING = "magnet_ad_was_showing"

    @Volatile
    private var appId: String = ""

    @Volatile
    private var appContext: Application? = null

    @Volatile
    private var networkClient: CyreLinClient? = null

    @Volatile
    private var adClickHandler: StoreLinkHandler? = null

    @Volatile
    private var config: AdConfig? = null

    @Volatile
    private var isInitialized = false

    @Volatile
    private var videoMuted = false

    @Volatile
    internal var videoVolume: Float = 1.0f

    /**
     * Muting does not overwrite videoVolume. With volume 0.4, this returns 0 while muted and 0.4
     * again after unmuting.
     */
    internal fun currentVideoVolume(): Float = if (videoMuted) 0f else videoVolume

    // ── Init handshake state machine ──
    @Volatile
    internal var handshakeSucceeded = false

    /**
     * Read and written only under initLock.
     */
    private var handshakeJob: Job? = null
    internal val initLock = Any()

    // Callbacks queued while the handshake (or initial SDK init) is still running.
    internal val pendingInitCallbacks = mutableListOf<(Boolean) -> Unit>()

    private val supervisorJob = SupervisorJob()
    private val managerScope = CoroutineScope(Dispatchers.IO + supervisorJob)

    private val activityLifecycleCallbacks = DialogStateLifecycleCallbacks()

    // ── Dialog state machine ──
    internal var savedDialogState: AdDialogState? = null
    internal var dialogActivityClass: String? = null
    internal var awaitingRestore: Boolean = false
    internal var activeDialog: AdPopupDialog? = null
    internal var activeVideoDialog: VideoAdDialog? = null
    internal var videoDialogActivityClass: String? = null

    /**
     * Identity check: a stale dialog closing late must not clear a newer dialog registered since.
     */
    internal fun onVideoDialogClosed(dialog: VideoAdDialog) {
        if (activeVideoDialog === dialog) {
            activeVideoDialog = null
            videoDialogActivityClass = null
        }
    }

    /**
     * Initialize the CyreLin SDK.
     *
     * This MUST be called before any other SDK methods.
     * The most convenient place is [android.app.Application.onCreate]:
     *
     * ```kotlin
     * class MyApplication : Application() {
     *     override fun onCreate() {
     *         super.onCreate()
     *         CyreLinManager.initialize(this, AdConfig(appId = "myApp"))
     *     }
     * }
     * ```
     *
     * @param application The application instance (use [android.app.Application] to safely handle configuration changes).
     * @param config The ad configuration containing your App Key and optional ad parameters.
     * @param onInitComplete Optional callback invoked with the result of the network handshake;
     *   if the handshake already succeeded it is invoked with `true` immediately.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(application: Application, config: AdConfig, onInitComplete: ((Boolean) -> Unit)? = null) {
        // All init state changes happen under initLock, which shutdown also takes for the
        // handshake fields.
        synchronized(initLock) {
            // Fast path: handshake already succeeded
            if (handshakeSucceeded) {
                // The fast path invokes the callback synchronously on the caller's thread while
                // initLock is still held.
                getConfig()?.let { if (it.debugMode) Log.d("CyreLin", "AdManager already initialized. Ignoring duplicate call.") }
                onInitComplete?.invoke(true)
                return
            }
            // The callback is queued before the in-flight check, so a call made during a running
            // handshake still receives that handshake's result. The queue is emptied only by
            // shutdown in this file.
            onInitComplete?.let { pendingInitCallbacks.add(it) }
            // If a previous init attempt is in-flight, keep the callback queued and return
            if (handshakeJob?.isActive == true) {
                getConfig()?.let { if (it.debugMode) Log.d("CyreLin", "CyreLin handshake already in progress; queued callback") }
                return
            }
            // Core SDK init (can only run once)
            if (!isInitialized) {
                appContext = application
                this@CyreLinManager.config = config
                appId = config.appId
                // Clamped to 0..1. For example, 1.5 becomes 1.0 and -0.2 becomes 0.
                videoVolume = config.videoVolume.coerceIn(0f, 1f)
                networkClient = CyreLinClient(CyreLinClient.BASE_URL)

                adClickHandler = StoreLinkHandler(networkClient!!)

                // Registered only on the first init and removed again in shutdown, so the same
                // callbacks object is never registered twice.
                application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)

                // Init disk caches
                ImageCache.initDiskCache(application, config.cacheSizeMb)
                VideoCache.init(application, config.cacheSizeMb)

                isInitialized = true
            } else {
                this@CyreLinManager.config = config
                appId = config.appId
            }
            // Fire the network handshake
            val client = networkClient ?: throw IllegalStateException("NetworkClient not available; call initialize() first")
            getConfig()?.let { if (it.debugMode) Log.d("CyreLin", "CyreLin SDK core initialized; network handshake in progress") }
            // The job is stored while initLock is held, so a concurrent initialize sees it as
            // active and only queues its callback.
            handshakeJob = managerScope.launch {
                NetworkInitializer(client, config).initialize()
            }
        }
    }

    /**
     * Check if the SDK has been initialized.
     *
     * @return `true` if [initialize] has been called successfully.
     */
    @JvmStatic
    fun isInitialized(): Boolean = isInitialized

    /** Application context. @throws IllegalStateException if not initialized. */
    internal fun getAppContext(): Application {
        checkInitialized()
        return appContext ?: throw IllegalStateException("SDK not initialized")
    }

    /** App ID / App Key. @throws IllegalStateException if not initialized. */
    internal fun getAppId(): String {
        checkInitialized()
        return appId
    }

    /** Current SDK configuration, or null if not yet initialized. */
    @JvmStatic
    fun getConfig(): AdConfig? = config

    /**
     * Create an interstitial ad instance for a specific placement.
     *
     * @param placementId The placement ID.
     * @return An [InterstitialAd] bound to this placement.
     */
    @JvmStatic
    fun getInterstitialAd(placementId: String): InterstitialAd {
        checkInitialized()
        require(placementId.isNotBlank()) { "Placement ID cannot be blank" }
        val client = networkClient ?: throw IllegalStateException("NetworkClient not available; call initialize() first")
        val handler = adClickHandler ?: throw IllegalStateException("AdClickHandler not available; call initialize() first")
        return InterstitialAd(placementId, client, handler)
    }

    /**
     * Internal: device fingerprint based on ANDROID_ID, or "unknown" if unavailable.
     */
    internal fun getDeviceFingerprint(): String {
        // Returns "unknown" before the first initialize, when ANDROID_ID is null, or when the
        // lookup throws.
        val ctx = appContext ?: return "unknown"
        return try {
            android.provider.Settings.Secure.getString(
                ctx.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            ) ?: "unknown"
        } catch (e: Exception) {
            "unknown"
        }
    }

    /** SDK version. */
    @JvmStatic
    fun getSDKVersion(): String = BuildConfig.SDK_VERSION

    /** Check if videos are muted. */
    @JvmStatic
    fun isVideoMuted(): Boolean = videoMuted

    /** Mute or unmute the preview videos. */
    @JvmStatic
    fun setVideoMuted(muted: Boolean) {
        videoMuted = muted
        MainThreadHandler.post(CurrentVolumeSetter)
    }

    /** Get current video volume. */
    @JvmStatic
    fun getVideoVolume(): Float = videoVolume

    /** Adjust the preview video volume, 0.0 to 1.0. */
    @JvmStatic
    fun setVideoVolume(volume: Float) {
        videoVolume = volume.coerceIn(0f, 1f)
        // While muted, the new level is only stored. currentVideoVolume keeps returning 0 until
        // unmuted.
        if (!videoMuted) MainThreadHandler.post(VideoVolumeSetter)
    }

    private fun checkInitialized() {
        if (!isInitialized) {
            throw IllegalStateException(
                "CyreLin SDK is not initialized. Call CyreLinManager.initialize() first."
            )
        }
    }

    /**
     * Clear SDK-managed caches (in-memory images + video files).
     */
    @JvmStatic
    fun clearCache() {
        checkInitialized()
        try {
            ImageCache.clearMemory()
            try {
                // Deletes only the top-level files. listFiles returns null when the directory is
                // missing, and then nothing is deleted.
                VideoCache.cacheDir.listFiles()?.forEach { it.delete() }
            } catch (e: Exception) {
                // An error here is logged and does not stop the in-flight entries from being
                // cleared.
                Log.e("CyreLin", "Error clearing video cache", e)
            }
            VideoCache.inFlight.clear()
            getConfig()?.let { if (it.debugMode) Log.d("CyreLin", "Cache cleared") }
        } catch (e: Exception) {
            Log.e("CyreLin", "Failed to clear cache: ${e.message}", e)
        }
    }

    /**
     * Clean up all SDK resources and reset the singleton state.
     *
     * After calling this, [isInitialized] returns `false` and you must
     * call [initialize] again before using other SDK methods.
     */
    @JvmStatic
    fun shutdown() {
        try {
            // A second shutdown, or one before initialize, does nothing.
            if (!isInitialized) return

            savedDialogState = null
            dialogActivityClass = null
            awaitingRestore = false

            activeDialog = null
            activeVideoDialog = null
            videoDialogActivityClass = null

            appContext?.unregisterActivityLifecycleCallbacks(activityLifecycleCallbacks)

            supervisorJob.cancelChildren()

            networkClient?.let {
                it.job.cancel()
                // cancelAll stops queued and running calls, and shutting down the executor
                // prevents new ones on this client.
                it.httpClient.dispatcher.cancelAll()
                it.httpClient.dispatcher.executorService.shutdown()
                it.httpClient.connectionPool.evictAll()
            }
            networkClient = null
            adClickHandler = null
            ImageCache.releaseCache()
            VideoCache.shutdown()

            // isInitialized is cleared before the lock is taken. The handshake fields are then
            // reset under initLock, so initialize sees them consistently.
            isInitialized = false
            synchronized(initLock) {
                handshakeJob = null
                handshakeSucceeded = false
                pendingInitCallbacks.clear()
            }

            // config is never cleared, so getConfig still returns the last config after shutdown,
            // and this debug log still works.
            getConfig()?.let { if (it.debugMode) Log.d("CyreLin", "CyreLin SDK shutdown complete") }
        } catch (e: Exception) {
            Log.e("CyreLin", "Error during SDK shutdown: ${e.message}", e)
        }
    }

    /**
     * Notify the SDK that the system is running low on memory.
     * Forward this from your Application or Activity's onTrimMemory() override
     * so the SDK can evict cached images appropriately.
     */
    @JvmStatic
    fun onTrimMemory(level: Int) {
        ImageCache.trimMemory(level)
    }

    // ── Dialog state machine API ──

    internal fun registerActiveDialog(dialog: AdPopupDialog) {
        activeDialog = dialog
    }

    internal fun registerActiveVideoDialog(activity: Activity, dialog: VideoAdDialog) {
        activeVideoDialog = dialog
        videoDialogActivityClass = activity.javaClass.name
    }

    internal fun onDialogShown(activity: Activity, adResponse: AdResponse) {
        // The TTL is always the fixed 300_000 ms (5 minutes) and never comes from the response. A
        // null assetUrl is stored as "" and null stores as an empty list.
        savedDialogState = AdDialogState(
            imageUrl = adResponse.assetUrl ?: "",
            clickUrl = adResponse.clickUrl,
            ttlMs = DIALOG_STATE_TTL_MS,
            fetchTime = System.currentTimeMillis(),
            wasShowing = true,
            impressionSent = false,
            stores = adResponse.stores ?: emptyList(),
            packageName = adResponse.packageName,
            trackerClickUrl = adResponse.trackerClickUrl
        )
        dialogActivityClass = activity.javaClass.name
    }

    internal fun onImpressionSent() {
        // This does nothing when no dialog state is saved.
        savedDialogState = savedDialogState?.copy(impressionSent = true)
    }

    internal fun onDialogDismissed() {
        savedDialogState = null
        dialogActivityClass = null
        awaitingRestore = false
        activeDialog = null
    }

    internal fun onDialogFailedToShow(dialog: AdPopupDialog) {
        // Same identity rule: a failed dialog clears the slot only if it is still the registered
        // one.
        if (activeDialog === dialog) activeDialog = null
    }

    fun restoreDialog(activity: Activity, state: AdDialogState) {
        val client = networkClient
        val clickHandler = adClickHandler
        // Without a client, the saved state is dropped so that no later attempt tries to restore
        // it again.
        if (client == null || clickHandler == null) {
            Log.e("CyreLin", "Cannot restore ad dialog: SDK not fully initialized")
            savedDialogState = null
            dialogActivityClass = null
            return
        }

        val adResponse = AdResponse(
            assetUrl = state.imageUrl,
            clickUrl = state.clickUrl,
            trackerClickUrl = state.trackerClickUrl,
            packageName = state.packageName,
            stores = state.stores
        )

        val dialog = AdPopupDialog(
            context = activity,
            adResponse = adResponse,
            networkClient = client,
            adClickHandler = clickHandler,
            listener = DialogStateCallbacks(state),
            isAlreadyLogged = state.impressionSent
        )
        registerActiveDialog(dialog)
        dialog.show()
    }

    /**
     * 300_000 ms is 5 minutes.
     */
    private const val DIALOG_STATE_TTL_MS = 300_000L
}
