/*
 * Steps from first toward finalElement and stops by equality, so finalElement must be reachable in
 * whole steps; a step pointing away yields nothing.
 */
package ranges

/** An [IntIterator] over a progression of values of the [Int] type. */
class IntProgressionIterator(first: Int, private val finalElement: Int, private val step: Int) : IntIterator() {
    private var hasNext: Boolean = if (step > 0) first <= finalElement else first >= finalElement
    private var next = if (hasNext) first else finalElement

    override fun hasNext(): Boolean = hasNext

    override fun nextInt(): Int {
        val value = next
        // Yielding finalElement clears hasNext, so one further call throws.
        if (value == finalElement) {
            if (!hasNext) throw NoSuchElementException()
            hasNext = false
        }
        else {
            next += step
        }
        return value
    }
}
