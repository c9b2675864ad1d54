package ranges

/**
 * A progression of values of type `Int`: [first], then each value [step] further on, up to [last].
 */
open class IntProgression(start: Int, endInclusive: Int, val step: Int) : Iterable<Int> {
    init {
        if (step == 0) throw IllegalArgumentException("Step must be non-zero.")
    }

    val first: Int = start

    /** The last value reached from [first] by whole steps without passing endInclusive. */
    val last: Int = lastElement(start, endInclusive, step)

    override fun iterator(): IntIterator = IntProgressionIterator(first, last, step)

    open fun isEmpty(): Boolean = if (step > 0) first > last else first < last

    /** All empty progressions are equal, so every empty progression hashes to -1. */
    override fun equals(other: Any?): Boolean =
        other is IntProgression && (isEmpty() && other.isEmpty() ||
                first == other.first && last == other.last && step == other.step)

    override fun hashCode(): Int =
        if (isEmpty()) -1 else (31 * (31 * first + last) + step)

    companion object {
        /** A progression from [rangeStart] to [rangeEnd] with the given [step], which may be negative. */
        fun fromClosedRange(rangeStart: Int, rangeEnd: Int, step: Int): IntProgression =
            IntProgression(rangeStart, rangeEnd, step)

        // Worked in Long so that end - start cannot overflow.
        private fun lastElement(start: Int, end: Int, step: Int): Int {
            if (step > 0 && start >= end || step < 0 && start <= end) return end
            return (end - (end.toLong() - start) % step).toInt()
        }
    }
}
