/*
 * Default TAG() returns the simple name of the implementing object's runtime class.
 */
package com.zalvono.svslib.core.define

interface TAG {
    fun TAG(): String = this::class.java.simpleName
}
