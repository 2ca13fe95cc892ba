/*
 * Runs one prepared request through the client's raw execution and decodes the body into an
 * AdResponse, turning empty bodies and serialization failures into DecodeException.
 */
package ads.network

import ads.error.DecodeException
import com.obderio.cyrelin.internal.model.AdResponse
import kotlinx.serialization.SerializationException
import okhttp3.Request

internal class FetchAdBlock(
    private val client: CyreLinClient,
    private val request: Request
) {
    suspend operator fun invoke(): AdResponse = client.executeRawRequest(request).use { response ->
        val body = response.body?.string()

        if (body.isNullOrEmpty()) {
            throw DecodeException("Empty response body for ${request.url}")
        }

        // Only SerializationException is wrapped, and use still closes the response when either
        // exception leaves.
        try {
            client.json.decodeFromString(AdResponse.serializer(), body)
        } catch (e: SerializationException) {
            throw DecodeException("Failed to parse response for ${request.url}", e)
        }
    }
}
