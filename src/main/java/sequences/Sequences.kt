package sequences

/**
 * Creates a sequence that returns all elements from this iterator.
 *
 * The sequence is [constrained to once][constrainOnce] semantic, so it can be iterated only once.
 */
public fun <T> Iterator<T>.asSequence(): Sequence<T> = Sequence({ this }).constrainOnce()

/** Returns a sequence which ensures it can be iterated once.
 *
 * Can be used to turn multiple-shot sequences into single-shot.
 */
internal fun <T> Sequence<T>.constrainOnce(): Sequence<T> =
    if (this is ConstrainedOnceSequence<T>) this else ConstrainedOnceSequence(this)
