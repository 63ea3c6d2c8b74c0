/*
 * Singleton for the info API, which ConnectionManager registers by default.
 */
package com.zalvono.svslib.core.net.api

@Suppress("ClassName")
object ApiInfo: AbsApi() {
    override val apiName: String = "SYNO.API.Info"
    val QUERY = ApiInfoQuery(1)
}
