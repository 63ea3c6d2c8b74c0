package com.zalvono.svslib.core.net.api

/**
 * Null on success. The callback's first argument receives isSuccess, not completion.
 */
typealias Result = Exception?
typealias Callback<ReturnType> = (isComplete: Boolean, result: Result, returnedVo: ReturnType?) -> Unit
