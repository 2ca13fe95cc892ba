package ads.network

import okhttp3.Call

/** Cancels an OkHttp [Call] when the coroutine awaiting it is cancelled. */
internal class CallCanceller(
    private val call: Call,
) : (Throwable?) -> Unit {
    /**
     * The cause is ignored; any cancellation cancels the call.
     */
    override fun invoke(cause: Throwable?) {
        call.cancel()
    }
}
