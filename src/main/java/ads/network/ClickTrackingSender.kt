package ads.network

import okhttp3.Request

internal class ClickTrackingSender(
    private val client: CyreLinClient,
    private val request: Request
) {
    /**
     * The response is left to executeTrackingRequest; nothing here reads or parses it.
     */
    suspend operator fun invoke() {
        client.executeTrackingRequest(request)
    }
}
