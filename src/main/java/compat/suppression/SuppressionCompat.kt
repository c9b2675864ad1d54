/*
 * Adds a suppressed exception with the platform's addSuppressed when the SDK level is at least 19,
 * and otherwise defers to the base class. The level is read once by reflection and cached in
 * SdkVersionHolder.
 */
package compat.suppression

import compat.base.SuppressionCompatBase

open class SuppressionCompat : SuppressionCompatBase() {
    override fun tryAddSuppressed(cause: Throwable, exception: Throwable) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception)
        } else {
            super.tryAddSuppressed(cause, exception)
        }
    }

    private fun isSdkAtLeast(sdk: Int): Boolean {
        val sdkInt = SdkVersionHolder.sdkInt
        // A null level, which is what a failed reflection lookup gives, counts as new enough, so
        // addSuppressed is tried.
        return sdkInt == null || sdkInt >= sdk
    }

    // Android SDK level read by reflection; null when unavailable or not positive
    private object SdkVersionHolder {
        val sdkInt: Int? = run {
            var version: Int? = null
            val current = try {
                val clazz = Class.forName("android.os.Build\$VERSION")
                clazz.getField("SDK_INT").get(null) as? Int
            } catch (ignored: Throwable) {
                null
            }
            if (current != null && current > 0) {
                version = current
            }
            version
        }
    }
}
