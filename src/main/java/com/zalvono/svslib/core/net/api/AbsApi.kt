/*
 * Base for API singletons: each subclass gives only apiName, and version and path are looked up in
 * ConnectionManager on every access.
 */
package com.zalvono.svslib.core.net.api

import com.zalvono.svslib.core.define.TAG
import com.zalvono.svslib.core.net.ConnectionManager

abstract class AbsApi : TAG {

    companion object {
        const val MAX = Int.MAX_VALUE
        const val ErrorVersion = -1
    }

    abstract val apiName: String

    fun getSupportVersion(version: Int) =
            ConnectionManager.getSupportVersion(apiName, version)

    val path: String
        get() = ConnectionManager.getPath(apiName)

}
