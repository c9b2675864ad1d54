/*
 * Checks that an iterator-backed sequence runs once and that a Sequence built from a lambda calls
 * it on every pass.
 */
package sequences

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class SequencesTest {
    @Test
    fun sequencesFromTheReadme() {
        val once = listOf(1, 2, 3).iterator().asSequence()
        assertEquals(listOf(1, 2, 3), once.toList())
        assertThrows(IllegalStateException::class.java) { once.toList() }

        var passes = 0
        val seq = Sequence { passes++; listOf(3, 1, 2).iterator() }
        assertEquals(listOf(3, 1, 2), seq.toMutableList())
        assertEquals(listOf(3, 1, 2), seq.toCollection(ArrayList()))
        val iterable = seq.asIterable()
        assertEquals(iterable.toList(), iterable.toList())
        // Four passes: toMutableList, toCollection and each of the two iterable.toList calls start
        // one.
        assertEquals(4, passes)
    }
}
