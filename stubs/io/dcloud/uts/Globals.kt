// Stand-in for the uni-app runtime's JavaScript globals: console, Date, the Number operators and
// String.toLowerCase.
package io.dcloud.uts

import android.util.Log

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" "))
    }
}

object Date {
    /** Milliseconds since the epoch. */
    fun now(): Number = System.currentTimeMillis()
}

/** JavaScript numbers are doubles. */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

fun String.toLowerCase(): String = lowercase()
