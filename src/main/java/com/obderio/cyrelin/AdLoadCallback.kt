/*
 * Receives the AdLoadResult when an ad load finishes.
 */
package com.obderio.cyrelin

interface AdLoadCallback {
    fun onResult(result: AdLoadResult)
}
