/*
 * Maps an ordinal to a constant of defaultValue's enum class; out-of-range ordinals, including
 * INVALID, return defaultValue.
 */
package com.zalvono.svslib.core.util

object Common {
    const val INVALID = -1

    fun getEnum(type: Int, defaultValue: Enum<*>): Enum<*> {
        return try {
            defaultValue.javaClass.enumConstants[type]
        } catch (e: IndexOutOfBoundsException) {
            defaultValue
        }
    }
}
