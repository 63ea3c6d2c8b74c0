/*
 * Query method of the info API: its Params always send query=all, and responses are parsed into
 * QueryVo.
 */
package com.zalvono.svslib.core.net.api

import com.zalvono.svslib.core.vos.QueryVo

class ApiInfoQuery(override val apiVersion: Int) : AbsApiMethod<ApiInfo, ApiInfoQuery.Params, QueryVo>() {
    override val methodName: String = "query"

    class Params : AbsApiMethodParams() {
        @Suppress("unused")
        val query: String = "all"
    }
}
