package ranges

/**
 * Returns the larger of two values.
 */
public fun maxOf(a: Int, b: Int): Int {
    return if (a >= b) a else b
}

/**
 * Returns the smaller of two values.
 */
public fun minOf(a: Int, b: Int): Int {
    return if (a <= b) a else b
}

/**
 * Returns the larger of two values.
 */
public fun maxOf(a: Long, b: Long): Long {
    return if (a >= b) a else b
}

/**
 * Returns the smaller of two values.
 */
public fun minOf(a: Long, b: Long): Long {
    return if (a <= b) a else b
}

/**
 * Restricts the given value to be in the given minimum–maximum range.
 *
 * @return `minimumValue` if this value is less than `minimumValue`,
 *         `maximumValue` if this value is greater than `maximumValue`,
 *         otherwise this value.
 */
public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
    // An inverted pair throws instead of picking a bound; otherwise the result lies within
    // minimumValue..maximumValue.
    if(minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
    if(this < minimumValue) return minimumValue
    if(this > maximumValue) return maximumValue
    return this
}

/**
 * Creates a range from this Int value to but not including the specified [to] value.
 * If the [to] value is less than or equal to `Int.MIN_VALUE`, then the returned range is empty.
 */
public infix fun Int.until(to: Int): IntRange {
    // to - 1 would wrap around for Int.MIN_VALUE, so that case returns EMPTY; 5 until 5 gives
    // 5..4, which is also empty.
    if (to <= Int.MIN_VALUE) return IntRange.EMPTY
    return IntRange(this, to - 1)
}

/**
 * Returns a progression from this value down to the specified [to] value with the step -1.
 */
public infix fun Int.descendingTo(to: Int): IntProgression {
    return IntProgression.fromClosedRange(this, to, -1)
}
