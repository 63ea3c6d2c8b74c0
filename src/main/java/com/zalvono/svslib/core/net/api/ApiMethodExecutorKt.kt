package com.zalvono.svslib.core.net.api

/**
 * Null on success.
 */
typealias Result = Exception?
typealias Callback<ReturnType> = (isSuccess: Boolean, result: Result, returnedVo: ReturnType?) -> Unit
