package w1

import java.util.Collections

/** Gives the read-only form of a list. */
object m_2 {
    @JvmStatic
    fun <T> f(list: List<T>): List<T> = Collections.unmodifiableList(list)
}
