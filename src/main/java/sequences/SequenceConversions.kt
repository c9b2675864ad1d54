package sequences

import java.util.Collections

/**
 * Appends all elements of the original sequence to the given [destination] collection.
 */
fun <T, C : MutableCollection<in T>> Sequence<T>.toCollection(destination: C): C {
    for (item in this) {
        destination.add(item)
    }
    return destination
}

/**
 * Creates an [Iterable] instance that wraps the original sequence returning its elements when being iterated.
 */
public fun <T> Sequence<T>.asIterable(): Iterable<T> {
    return object : Iterable<T> {
        /**
         * Each iteration calls the sequence's iterator() again, so a once-only sequence throws on
         * a second pass.
         */
        override fun iterator(): Iterator<T> = this@asIterable.iterator()
    }
}

public fun <T> Sequence<T>.toList(): List<T> = Collections.unmodifiableList(this.toMutableList())


public fun <T> Sequence<T>.toMutableList(): MutableList<T> {
    // Elements keep the sequence's iteration order.
    return this.toCollection(ArrayList<T>())
}
