/*
 * Web API error with no API and error info of code 0, resource 0.
 */
package com.zalvono.svslib.core.net.error

import com.zalvono.svslib.core.define.TAG

class NoSuchApiException : WebApiException(null, NoSuchApiErrorInfo()), TAG {

    class NoSuchApiErrorInfo : WebApiErrorInfo(0, 0)
}
