/*
 * Runs the client handshake once, records under the manager's init lock whether it worked, and
 * then calls every queued init callback on the main thread with that result.
 */
package app.cyrelin.internal

import android.util.Log
import ads.network.CyreLinClient
import com.obderio.cyrelin.AdConfig
import com.obderio.cyrelin.CyreLinManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the network client handshake and hands the result to the queued
 * init callbacks on the main thread.
 */
internal class NetworkInitializer(
    private val client: CyreLinClient,
    private val config: AdConfig
) {

    suspend fun initialize() {
        var success = true

        try {
            client.initialize(config.appId)

            if (CyreLinManager.getConfig()?.debugMode == true) {
                Log.d("CyreLin", "Network client initialized")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            success = false
            Log.e("CyreLin", "Failed to initialize network client: ${e.message}", e)
        }

        // Copying and clearing the queue under the lock hands each callback over once; the
        // callbacks then run outside the lock.
        val pending = synchronized(CyreLinManager.initLock) {
            CyreLinManager.handshakeSucceeded = success
            val queued = CyreLinManager.pendingInitCallbacks.toList()
            CyreLinManager.pendingInitCallbacks.clear()
            queued
        }

        withContext(Dispatchers.Main) {
            pending.forEach { callback -> callback(success) }
        }
    }
}
