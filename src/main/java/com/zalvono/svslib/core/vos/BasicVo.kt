package com.zalvono.svslib.core.vos

/**
 * The base DTO of a response.
 */
open class BasicVo(
    /**
     * Whether this DTO correctly created.
     */
    val success: Boolean = false,
    /**
     * If this DTO failed to created, this may be indicated the cause.
     */
    val error: ErrorCodeVo? = null
)
