package compat.suppression

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class SuppressionCompatTest {
    @Test
    fun addsTheSuppressedException() {
        val cause = RuntimeException("cause")
        val e = IllegalStateException("e")
        SuppressionCompat().tryAddSuppressed(cause, e)
        assertArrayEquals(arrayOf<Throwable>(e), cause.suppressed)
    }
}
