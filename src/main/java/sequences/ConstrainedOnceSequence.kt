package sequences

import java.util.concurrent.atomic.AtomicReference

/** A sequence that wraps the given [sequence] and can be iterated only once;
 * a second call to [iterator] throws [IllegalStateException].
 */
class ConstrainedOnceSequence<T> (sequence: Sequence<T>) : Sequence<T> {
    private val sequenceRef = AtomicReference(sequence)

    /**
     * getAndSet(null) hands out the wrapped sequence atomically, so even concurrent callers get at
     * most one iterator.
     */
    override fun iterator(): Iterator<T> = sequenceRef.getAndSet(null)?.iterator() ?: throw IllegalStateException("This sequence can be consumed only once.")
}
