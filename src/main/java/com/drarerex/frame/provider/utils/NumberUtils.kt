/*
 * Null-safe positivity check: null, zero and negative numbers all yield false.
 */
package com.drarerex.frame.provider.utils

class NumberUtils {
    companion object {
        @JvmStatic
        fun isPositive(number: Long?): Boolean = number?.let { it > 0 } ?: false
    }
}
