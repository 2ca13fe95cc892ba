package com.obderio.cyrelin

import adclick.StoreLinkHandler
import android.app.Activity
import android.content.Context
import android.util.Log
import com.obderio.cyrelin.internal.model.AdRequest
import com.obderio.cyrelin.internal.model.AdResponse
import device.signals.DeviceSignalCollector
import device.signals.MainThreadHandler
import device.RequestContext
import ads.listener.AdPopupDialog
import ads.listener.VideoAdDialog
import ads.error.DecodeException
import ads.error.ErrorCodeException
import ads.error.NetworkIoException
import ads.error.NotInitializedException
import imageloader.ImageCache
import app.cyrelin.internal.CachedAd
import app.cyrelin.internal.DialogCallbacks
import app.cyrelin.internal.VideoDialogFailureHandler
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import ads.network.CyreLinClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import show.ShowOutcome
import video.BackgroundSync
import video.VideoCache

/**
 * An interstitial ad that can be requested, shown, and destroyed.
 *
 * Network and asset work runs on a background coroutine scope; load
 * callbacks are delivered on the main thread.
 *
 * Loading an ad does not show it. After requestAd() succeeds with an
 * adId, pass that adId to show() to display the ad; show() fails with
 * AD_NOT_READY if no loaded ad matches that adId.
 *
 * An InterstitialAd instance holds exactly one cached ad, the one
 * produced by its most recent successful load. While that ad is still
 * valid, requestAd() returns its adId instead of loading another one.
 */
class InterstitialAd internal constructor(
    private val adUnitId: String,
    private val networkClient: CyreLinClient,
    private val storeLinkHandler: StoreLinkHandler,
) {
    // SupervisorJob so a single failed child does not cancel sibling work.
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.IO + job)

    // Guards cachedAd, pendingCallbacks and loading.
    private val lock = Any()
    private val pendingCallbacks = mutableListOf<AdLoadCallback>()
    private var loading = false // true while a load is in flight
    @Volatile private var cachedAd: CachedAd? = null // written from IO thread, read on main thread
    @Volatile internal var adListener: AdListener? = null
    @Volatile var placementType: PlacementType? = null // REWARDED when the last loaded ad has a reward type
        private set
    internal var imageDialog: AdPopupDialog? = null
    internal var videoDialog: VideoAdDialog? = null
    @Volatile internal var destroyed = false

    // Tracks this instance's current state.
    // Computed on each read rather than stored.
    val state: AdState
        get() {
            if (destroyed) return AdState.DESTROYED
            if (imageDialog != null || videoDialog != null) return AdState.SHOWING
            // cachedAd and loading are read together under the lock, so a load that finishes
            // mid-read can't report both LOADING and LOADED inconsistently. Dialogs are checked
            // first, so an ad on screen reports SHOWING even while another load runs.
            val (cached, isLoading) = synchronized(lock) { cachedAd to loading }
            if (isLoading) return AdState.LOADING
            if (cached != null) return AdState.LOADED
            return AdState.IDLE
        }

    // True if a loaded ad is ready to show right now (has an ad id and
    // hasn't expired), without starting a new load.
    val isAdReady: Boolean
        get() = synchronized(lock) {
            val cached = cachedAd
            val adId = cached?.adId
            val expired = cached != null && isExpired(cached.response, cached.fetchTimeMs)
            adId != null && !expired
        }

    /**
     * Registers the listener that will receive events from this ad.
     * Applies to this instance only.
     */
    fun setAdListener(listener: AdListener) {
        adListener = listener
    }

    /**
     * Shows a previously loaded ad, identified by the adId that
     * requestAd()'s callback returned for it.
     *
     * Reported via onAdFailedToShow with AD_NOT_READY if no loaded ad
     * matches adId, or with AD_EXPIRED if the matching ad has expired.
     *
     * Safe to call from any thread: the work is posted to the main thread.
     */
    fun show(activity: Activity, adId: String) {
        MainThreadHandler.post { showCachedAd(activity, adId) }
    }

    /**
     * Loads an interstitial ad, waiting at most [DEFAULT_REQUEST_TIMEOUT_MS].
     *
     * If a valid ad is already cached, the callback receives its adId
     * without a new request. At most one request runs at a time: a call
     * made while a request is already in progress is queued and completes
     * with the result of that request.
     *
     * Called after destroy(), the callback fails with SDK_NOT_INITIALIZED.
     */
    fun requestAd(context: Context, callback: AdLoadCallback) {
        requestAd(context, DEFAULT_REQUEST_TIMEOUT_MS, callback)
    }

    fun requestAd(context: Context, timeoutMs: Long, callback: AdLoadCallback) {
        // A bad timeout throws on the caller's thread before anything is posted.
        require(timeoutMs > 0) { "timeoutMs must be > 0" }
        // Posting to the main thread orders requests, show() and destroy() against each other, so
        // the destroyed checks see a consistent flag.
        MainThreadHandler.post { requestAdOnMainThread(context, timeoutMs, callback) }
    }

    internal fun requestAdOnMainThread(context: Context, timeoutMs: Long, callback: AdLoadCallback) {
        if (destroyed) {
            Log.e("CyreLin", "requestAd() called after destroy(); ignoring")
            callback.onResult(
                AdLoadResult.Failure(
                    AdError(
                        "SDK_NOT_INITIALIZED",
                        "This InterstitialAd instance has been destroyed; obtain a new one from CyreLinManager.getInterstitialAd()"
                    )
                )
            )
            return
        }
        // The application context is passed so background sync never holds the caller's Activity.
        BackgroundSync.start(context.applicationContext, networkClient)

        val readyAdId = synchronized(lock) {
            val cached = cachedAd
            val adId = cached?.adId
            val expired = cached != null && isExpired(cached.response, cached.fetchTimeMs)
            if (adId != null && !expired) adId else null
        }
        if (readyAdId != null) {
            // Repeated requests return the same adId until that ad is shown or expires.
            callback.onResult(AdLoadResult.Success(adId = readyAdId))
            return
        }

        var mustStart = false
        synchronized(lock) {
            // The callback is queued whether or not this call starts the request, so every caller
            // waiting on a load gets the same result.
            pendingCallbacks.add(callback)
            // No request in flight: claim the "start one" slot in the same
            // critical section that checked it, so two callers can't both
            // start their own request.
            if (!loading) {
                // This flag is cleared only by completeLoad() or destroy().
                loading = true
                mustStart = true
            }
        }
        if (!mustStart) return

        scope.launch { loadAd(context, timeoutMs) }
    }

    internal suspend fun loadAd(context: Context, timeoutMs: Long) {
        try {
            // withTimeoutOrNull yields null on timeout, which becomes a TIMEOUT failure. An
            // exception thrown inside the block is handled by the catch clauses below.
            val loadResult = withTimeoutOrNull(timeoutMs) {
                fetchAdResponse(context)
            } ?: AdLoadResult.Failure(AdError("TIMEOUT", "Ad request timed out after ${timeoutMs}ms"))

            completeLoad(loadResult)

        } catch (e: CancellationException) {
            throw e

        } catch (e: Exception) {
            Log.e("CyreLin", e.message.toString(), e)
            completeLoad(AdLoadResult.Failure(toAdError(e)))
        }
    }

    /**
     * Closes any currently displayed ad and shuts down this instance's
     * background work. Pending load callbacks are dropped.
     *
     * A destroyed instance can't be reused.
     */
    fun destroy() {
        MainThreadHandler.post { destroyOnMainThread() }
    }

    internal fun destroyOnMainThread() {
        // destroyed is set first so that work already posted behind this call, such as show() or
        // requestAd(), is ignored.
        destroyed = true
        // Cancelling the job stops an in-flight load before it can cache an ad or deliver
        // callbacks.
        job.cancel()
        imageDialog?.dismiss()
        imageDialog = null
        videoDialog?.dismiss()
        videoDialog = null

        synchronized(lock) {
            cachedAd = null
            pendingCallbacks.clear()
            loading = false
        }
        placementType = null
        adListener = null
    }

    internal suspend fun fetchAdResponse(context: Context): AdLoadResult {
        val adRequest = buildAdRequest(context)

        val client = networkClient
        // The appId check here is what makes the non-null assertion on the header below hold.
        if (!client.isInitialized || client.apiKey == null) {
            throw NotInitializedException()
        }
        val body = client.json.encodeToString(AdRequest.serializer(), adRequest)
            .toRequestBody(CyreLinClient.JSON_MEDIA_TYPE)
        val httpRequest = Request.Builder()
            .url(client.baseUrl.toHttpUrl().newBuilder().addPathSegments("v1/sdk/ad-request").build())
            .addHeader("X-SDK-Version", BuildConfig.SDK_VERSION)
            .addHeader("X-App-Id", client.apiKey!!)
            .post(body)
            .build()
        val response: AdResponse = client.withRetry { client.executeRequest<AdResponse>(httpRequest) }

        // Both a fill and a non-blank assetUrl are required. With either missing the result is
        // NO_FILL, whatever the mime type.
        return if (response.status != "no_fill" && !response.assetUrl.isNullOrBlank()) {
            // The fetch time is taken once the response arrives and before the asset download. A
            // TTL therefore also counts the download time.
            val fetchTimeMs = System.currentTimeMillis()
            when {
                // A null or unrecognised mimeType is reported as UNEXPECTED_AD_TYPE.
                response.mimeType?.startsWith("video/") == true -> cacheVideoAd(response, fetchTimeMs)
                response.mimeType?.startsWith("image/") == true -> cacheImageAd(response, fetchTimeMs)
                else -> AdLoadResult.Failure(AdError(code = "UNEXPECTED_AD_TYPE", message = "Unsupported mime_type='${response.mimeType}'"))
            }
        }
        else {
            AdLoadResult.Failure(AdError(code = "NO_FILL", message = "No fill for this ad request"))
        }
    }

    private suspend fun buildAdRequest(context: Context): AdRequest {
        val signals = DeviceSignalCollector.collect(context)
        val requestId = UUID.randomUUID().toString()
        val requestContext = RequestContext.current()
        return AdRequest(
            clientRequestId = requestId,
            adUnitId = adUnitId,
            deviceId = signals.deviceId,
            osVersion = signals.osVersion,
            appVersion = signals.appVersion,
            screenWidth = signals.screenWidth,
            screenHeight = signals.screenHeight,
            country = signals.country,
            language = signals.language,
            connectionType = signals.connectionType,
            connectionSubtype = signals.connectionSubtype,
            timezone = requestContext.timezone,
            isEmulator = signals.isEmulator,
            isRooted = signals.isRooted,
            batteryLevel = signals.batteryLevel,
            isCharging = signals.isCharging,
            uptimeSeconds = requestContext.uptimeSeconds,
            ipAddress = requestContext.ipAddress,
            userAgent = signals.userAgent,
        )
    }

    private suspend fun cacheVideoAd(response: AdResponse, fetchTimeMs: Long): AdLoadResult {
        val mediaUrl = response.assetUrl.orEmpty()
        // Caching happens here on the background IO coroutine this method
        // runs on, not on the main thread.
        val localVideoFile = VideoCache.fetchVideo(CyreLinManager.getAppContext(), mediaUrl).getOrElse { e ->
            return AdLoadResult.Failure(AdError(code = "ASSET_LOAD_FAILED", message = e.message ?: ""))
        }

        // The adId is a fresh local UUID on every load. An adId from an earlier load never matches
        // a later cached ad.
        val adId = UUID.randomUUID().toString()
        // This replaces any previously cached ad, whose adId stops being showable.
        storeCachedAd(CachedAd(adId = adId, response = response, fetchTimeMs = fetchTimeMs, localVideoFile = localVideoFile))
        return AdLoadResult.Success(adId = adId)
    }

    private suspend fun cacheImageAd(response: AdResponse, fetchTimeMs: Long,): AdLoadResult {
        val mediaUrl = response.assetUrl.orEmpty()

        preloadImage(mediaUrl).getOrElse { e ->
            return AdLoadResult.Failure(AdError(code = "ASSET_LOAD_FAILED", message = e.message ?: ""))
        }

        val adId = UUID.randomUUID().toString()
        storeCachedAd(CachedAd(adId = adId, response = response, fetchTimeMs = fetchTimeMs, localVideoFile = null))
        return AdLoadResult.Success(adId = adId)
    }

    private suspend fun preloadImage(url: String): Result<Unit> {
        return ImageCache.preloadImage(CyreLinManager.getAppContext(), url)
    }

    private suspend fun completeLoad(result: AdLoadResult) {
        // Resetting loading and taking the callbacks in one critical section means a caller
        // arriving afterwards starts a new request instead of joining one that has already
        // finished.
        val callbacks = synchronized(lock) {
            loading = false
            val copy = pendingCallbacks.toList()
            pendingCallbacks.clear()
            copy
        }
        // The list is empty when destroy() cleared it while the request was in flight.
        if (callbacks.isEmpty()) return
        withContext(Dispatchers.Main) {
            callbacks.forEach {
                // Each callback is isolated, so one that throws still lets the rest receive the
                // result.
                runCatching { it.onResult(result) }.onFailure {
                    Log.e("CyreLin", "ad load callback threw: ${it.message}", it)
                }
            }
        }
    }

    private fun storeCachedAd(cachedAd: CachedAd) {
        synchronized(lock) {
            this.cachedAd = cachedAd
        }
        // This is written outside the lock, after the cached ad is set. A reader may briefly see
        // the new ad with the previous placement type.
        val rewardType = cachedAd.response.rewardType
        placementType = if (rewardType != null && rewardType !is JsonNull && (rewardType as? JsonPrimitive)?.content?.isBlank() != true) {
            PlacementType.REWARDED
        } else {
            PlacementType.INTERSTITIAL
        }
    }

    /**
     * Shows the ad cached by the most recent successful load, but only if
     * requestedAdId matches that ad's adId and it has not expired;
     * otherwise reported via onAdFailedToShow (AD_NOT_READY or AD_EXPIRED).
     * Must be called on the main thread.
     */
    internal fun showCachedAd(activity: Activity, requestedAdId: String) {
        // An InterstitialAd must not be reused after destroy(); an app mistake
        // shouldn't crash over it. Log an error and ignore the call rather
        // than throwing.
        if (destroyed) {
            Log.e("CyreLin", "show() called after destroy(); ignoring")
            return
        }
        // A finishing or destroyed Activity is reported before cachedAd is examined, so the cached
        // ad survives for a later show().
        if (activity.isFinishing || activity.isDestroyed) {
            adListener?.onAdFailedToShow(AdError("ACTIVITY_UNAVAILABLE", "Activity not available"))
            return
        }

        // Decide which outcome (SHOW, AD_NOT_READY, or AD_EXPIRED) applies
        // and snapshot the data needed to show the ad from a single read
        // of cachedAd.
        val (snapshotResponse, snapshotLocalFile, decided) = synchronized(lock) {
            val snapshot = cachedAd
            val isExpiredSnapshot = snapshot != null && isExpired(snapshot.response, snapshot.fetchTimeMs)
            val snapshotAdId = snapshot?.adId
            val decided = when {
                // A valid ad cached under a different adId still yields AD_NOT_READY; the caller
                // must pass the exact id.
                snapshotAdId == null || snapshotAdId != requestedAdId -> ShowOutcome.AD_NOT_READY
                isExpiredSnapshot -> ShowOutcome.AD_EXPIRED
                else -> ShowOutcome.SHOW
            }
            Triple(snapshot?.response, snapshot?.localVideoFile, decided)
        }
        when (decided) {
            ShowOutcome.SHOW -> {
                val response = checkNotNull(snapshotResponse)
                // A shown ad can't be shown again.
                synchronized(lock) { cachedAd = null }
                if (snapshotLocalFile != null) {
                    showVideoAd(activity, response, snapshotLocalFile)
                } else {
                    showImageAd(activity, response)
                }
            }
            ShowOutcome.AD_NOT_READY -> adListener?.run{
                onAdFailedToShow(AdError(code = "AD_NOT_READY", message = "No loaded ad matches adId '$requestedAdId'. Call requestAd() and show() the adId its callback returns."))
            }
            ShowOutcome.AD_EXPIRED -> {
                // An expired ad is dropped so that state and isAdReady stop reporting it and the
                // next requestAd() loads a new one.
                synchronized(lock) { cachedAd = null }
                adListener?.run { onAdFailedToShow(AdError(code = "AD_EXPIRED", message = "Cached ad has expired; call requestAd() again")) }
            }
        }

    }

    private fun showImageAd(activity: Activity, response: AdResponse) {
        // Closes a dialog this instance may still have open before opening
        // a new one.
        imageDialog?.dismiss()

        try {
            // The callbacks are built before the dialog exists, so they receive a holder that is
            // filled in right after construction.
            val dialogRef = Ref.ObjectRef<AdPopupDialog>()
            val dialog = AdPopupDialog(activity, response, networkClient, storeLinkHandler, DialogCallbacks(activity, response, this, dialogRef), false)
            dialogRef.element = dialog
            imageDialog = dialog
            CyreLinManager.registerActiveDialog(dialog)
            dialog.show()
        } catch (e: Exception) {
            Log.e("CyreLin", e.message.toString(), e)
            adListener?.onAdFailedToShow(AdError(code = "SHOW_FAILED", message = "Failed to show ad: ${e.message}"))
        }
    }

    private fun showVideoAd(activity: Activity, response: AdResponse, file: File) {
        videoDialog?.dismiss()

        try {
            val dialogRef = Ref.ObjectRef<VideoAdDialog>()
            // The video dialog starts at the volume CyreLinManager currently reports.
            val initialVolume = CyreLinManager.currentVideoVolume()
            val dialog = VideoAdDialog(activity, response, file, networkClient, storeLinkHandler, VideoDialogFailureHandler(this, dialogRef), initialVolume)
            dialogRef.element = dialog
            videoDialog = dialog
            CyreLinManager.registerActiveVideoDialog(activity, dialog)
            dialog.show()
        } catch (e: Exception) {
            Log.e("CyreLin", e.message.toString(), e)
            adListener?.onAdFailedToShow(AdError(code = "SHOW_FAILED", message = "Failed to show ad: ${e.message}"))
        }
    }

    companion object {
        const val DEFAULT_REQUEST_TIMEOUT_MS = 30_000L

        private fun toAdError(e: Exception): AdError {
            val msg = e.message.orEmpty()
            // An ErrorCodeException keeps its HTTP status in the message. Any unmapped exception
            // becomes UNKNOWN.
            return when (e) {
                is NotInitializedException -> AdError("SDK_NOT_INITIALIZED", msg)
                is NetworkIoException -> AdError("NETWORK_ERROR", msg)
                is ErrorCodeException -> AdError("SERVER_ERROR", "HTTP ${e.code}: $msg")
                is DecodeException -> AdError("INVALID_RESPONSE", msg)
                else -> AdError("UNKNOWN", e.message ?: "Unknown error")
            }
        }

        // Expiry comes from adExpiresAt when it is set, otherwise from
        // adTtlSeconds counted from fetchTimeMs; with neither, the ad never
        // expires.
        private fun isExpired(response: AdResponse, fetchTimeMs: Long): Boolean {
            val adExpiresAt = response.adExpiresAt
            val expiresAtMs: Long? = run {
                if (adExpiresAt != null && adExpiresAt.isNotBlank()) {
                    // The pattern with milliseconds is tried first. A timestamp without
                    // milliseconds makes it throw and falls through to the second pattern. The
                    // strings are always read as UTC.
                    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
                        try {
                            // SimpleDateFormat is not thread-safe, so a new instance is made per
                            // attempt instead of being shared.
                            val format = SimpleDateFormat(pattern, Locale.US)
                            format.timeZone = TimeZone.getTimeZone("UTC")
                            // The first pattern that parses without throwing decides the result.
                            return@run format.parse(adExpiresAt)?.time
                        } catch (e: Exception) {
                            // Try the next pattern.
                        }
                    }
                }
                // An adExpiresAt that matches neither pattern counts as absent, and expiry falls
                // back to adTtlSeconds.
                null
            }
            if (expiresAtMs != null) {
                // The ad is expired from the exact expiry instant onward.
                return System.currentTimeMillis() >= expiresAtMs
            }
            val ttlSeconds = response.adTtlSeconds
            if (ttlSeconds != null && fetchTimeMs > 0) {
                // With fetchTimeMs = F and adTtlSeconds = 300, the ad expires once the current
                // time reaches F + 300000 ms. A non-positive fetchTimeMs disables the TTL check.
                return System.currentTimeMillis() >= fetchTimeMs + ttlSeconds * 1000
            }
            return false
        }
    }
}
