/*
 * Polls the Robolectric main looper until a condition holds, failing after 500 rounds spaced by 10
 * ms sleeps.
 */
package ru.calrabex.diary

import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, for work the app hands to background coroutines. */
fun await(what: String, done: () -> Boolean) {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}
