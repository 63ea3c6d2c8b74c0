package com.zalvono.svslib.core.vos

/**
 * The DTO to describe the error of a request.
 */
data class ErrorCodeVo(
    /**
     * The cause of the error.
     */
    val code: Int
)
