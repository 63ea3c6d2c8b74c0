/*
 * Unchecked exception carrying the optional failing API and its error info, with an empty message.
 */
package com.zalvono.svslib.core.net.error

import com.zalvono.svslib.core.net.api.AbsApi

abstract class WebApiException(val api: AbsApi?, val errorInfo: WebApiErrorInfo) : RuntimeException("")
