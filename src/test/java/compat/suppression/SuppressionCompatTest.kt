package compat.suppression

import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, so the SDK level is read from Android's Build (plain JVM would load android-all's)
@RunWith(RobolectricTestRunner::class)
class SuppressionCompatTest {
    @Test
    fun addsTheSuppressedException() {
        val cause = RuntimeException("cause")
        val e = IllegalStateException("e")
        SuppressionCompat().tryAddSuppressed(cause, e)
        assertArrayEquals(arrayOf<Throwable>(e), cause.suppressed)
    }
}
