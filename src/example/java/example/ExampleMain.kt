/*
 * Runs the example with no device. main stores an optional placement argument as a system
 * property, then JUnit runs ExampleHost under Robolectric. Its test starts ExampleActivity and
 * keeps the main looper turning so the SDK's callbacks can arrive. The process then exits 0 or 1
 * with the test's outcome.
 */
package example

import android.os.Looper
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Robolectric is the Android host here: it starts ExampleActivity and runs its main looper. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ExampleHost {
    @org.junit.Test
    fun run() {
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val seconds = System.getProperty("example.seconds", "8").toLong()
        // Ten 100 ms steps per second, so the default of 8 gives 80 steps. idleFor runs the
        // main-looper tasks due in the simulated 100 ms, and the real sleep gives background
        // threads time between steps.
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}

/** Runs [host]'s Robolectric session and exits with its outcome. */
fun runOnRobolectric(host: Class<*>) {
    val result = JUnitCore().run(host)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}

fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("example.placement", it) }
    runOnRobolectric(ExampleHost::class.java)
}
