/*
 * Maps an integer recording-status code to RecStatus, passing RECORDING to Common.getEnum as its
 * second argument.
 */
package com.zalvono.svslib.core.define

import com.zalvono.svslib.core.util.Common

class RecDefine {
    enum class RecStatus {
        RECORDED,
        RECORDING,
        LOCKED;

        companion object {
            fun get(type: Int): RecStatus {
                return Common.getEnum(type, RECORDING) as RecStatus
            }
        }
    }
}
