package com.zalvono.svslib.core.vos

import java.util.HashMap

/**
 * The DTO to indicate what APIs should be requested.
 */
class QueryVo(
    /**
     * The data of this query.
     */
    var data: HashMap<String, ApiVo> = HashMap()
) : BasicVo()
