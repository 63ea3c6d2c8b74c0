/*
 * Holds an error code; message looks up resId through SVSUtils on every read.
 */
package com.zalvono.svslib.core.net.error

import com.zalvono.svslib.core.util.SVSUtils

open class WebApiErrorInfo(val errorCode: Int, private val resId: Int) {
    val message: String
        get() = SVSUtils.getString(resId)
}
