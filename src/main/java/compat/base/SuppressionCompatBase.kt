/*
 * Fallback for SDK levels below 19, where Throwable.addSuppressed may be missing: the method is
 * looked up once by reflection and called when found; otherwise the exception is not recorded.
 */
package compat.base

import java.lang.reflect.Method

open class SuppressionCompatBase {
    open fun tryAddSuppressed(cause: Throwable, exception: Throwable) {
        AddSuppressedHolder.method?.invoke(cause, exception)
    }

    // Throwable.addSuppressed(Throwable); null when the platform lacks it
    private object AddSuppressedHolder {
        val method: Method? = Throwable::class.java.methods.find {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
    }
}
