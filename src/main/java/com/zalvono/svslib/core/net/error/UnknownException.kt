/*
 * Web API error with no API and error info of code 0, resource 0.
 */
package com.zalvono.svslib.core.net.error

import com.zalvono.svslib.core.define.TAG

class UnknownException : WebApiException(null, UnknownErrorInfo()), TAG {

    class UnknownErrorInfo : WebApiErrorInfo(0, 0)
}
