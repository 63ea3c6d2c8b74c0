package com.zalvono.svslib.core.vos

/**
 * Data class for APIs.
 */
class ApiVo(
    /**
     * The minimum version of the API
     */
    val minVersion: Int,
    /**
     * The maximum version of the API
     */
    val maxVersion: Int,
    /**
     * The path of the API
     */
    val path: String?
)
