/*
 * Checks range, coercion and min/max behaviour on plain JUnit.
 */
package ranges

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RangesTest {
    @Test
    fun rangesFromTheReadme() {
        assertEquals(listOf(1, 2, 3), (1 until 4).toList())
        assertTrue((5 until 5).isEmpty())
        assertEquals(listOf(5, 4, 3, 2, 1), (5 descendingTo 1).toList())
        // Empty ranges compare equal whatever their bounds, and an empty IntRange hashes to -1.
        assertEquals(5 until 5, IntRange(3, 1))
        assertEquals(-1, (5 until 5).hashCode())
        assertEquals(10, 12.coerceIn(0, 10))
        // coerceIn throws when its minimum exceeds its maximum.
        assertThrows(IllegalArgumentException::class.java) { 1.coerceIn(2, 1) }
        assertEquals(2, minOf(2, 7))
        assertEquals(7L, maxOf(2L, 7L))
    }
}
