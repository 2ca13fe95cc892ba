/*
 * The outcome of a load: either an ad id or an AdError.
 */
package com.obderio.cyrelin

sealed class AdLoadResult {
    data class Success(val adId: String) : AdLoadResult()
    data class Failure(val error: AdError) : AdLoadResult()
}
