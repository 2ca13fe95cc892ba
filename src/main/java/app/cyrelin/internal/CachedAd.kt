/*
 * Bundles a fetched ad response with its fetch time and optional local video file.
 */
package app.cyrelin.internal

import com.obderio.cyrelin.internal.model.AdResponse
import java.io.File

internal data class CachedAd(
    val adId: String,
    val response: AdResponse,
    val fetchTimeMs: Long,
    val localVideoFile: File?
)
