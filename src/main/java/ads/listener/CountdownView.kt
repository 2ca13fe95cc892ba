/*
 * Runs the countdown on the main looper. start fixes an end time in uptime and runs a step that
 * redraws the number and reposts itself; reset removes the pending step. tick is the handle both
 * of them share, and it is cleared when the count ends.
 */
package ads.listener

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.widget.TextView

/** Round countdown: shows the whole seconds left and runs onDone when they reach zero. */
internal class CountdownView(context: Context) : TextView(context) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tick: Runnable? = null

    init {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }

    /** Counts [ms] down in steps of a second; a running countdown is replaced. */
    fun start(ms: Long, onDone: () -> Unit) {
        reset()
        // Uptime stops in deep sleep, so time the device spends asleep is not counted down.
        val endAt = SystemClock.uptimeMillis() + ms
        val step = object : Runnable {
            override fun run() {
                val left = endAt - SystemClock.uptimeMillis()
                if (left <= 0) {
                    text = "0"
                    tick = null
                    onDone()
                } else {
                    // Rounds up: with 2 300 ms left it shows 3.
                    text = ((left + 999) / 1000).toString()
                    // Waits until the shown number should change: with 2 300 ms left the delay is
                    // 300 ms, and with exactly 2 000 ms it is 1 000 ms.
                    mainHandler.postDelayed(this, (left - 1) % 1000 + 1)
                }
            }
        }
        tick = step
        // The first step runs at once, so the number appears without a delay; an ms of 0 or less
        // calls onDone immediately.
        step.run()
    }

    /** Stops the countdown without running its onDone, and clears the number. */
    fun reset() {
        tick?.let(mainHandler::removeCallbacks)
        tick = null
        text = ""
    }
}
