package com.zalvono.svslib.core.vos.cam

import com.google.gson.annotations.SerializedName
import com.zalvono.svslib.core.vos.BasicVo

/**
 * Data of cameras that belongs to a server.
 */
class SVSCamGetInfoVo(
    /**
     * The data of cameras that belongs to a server.
     */
    val data: SVSCamInfosVo
) : BasicVo() {

    /**
     * Basic structure of [SVSCamGetInfoVo]
     */
    inner class SVSCamInfosVo(
        /**
         * A list of [SVSCamInfoVo]
         */
        @SerializedName("cameras")
        private var _cameras: Array<SVSCamInfoVo>? = arrayOf()
    ) {
        /**
         * A list of [SVSCamInfoVo]
         */
        val cameras: Array<SVSCamInfoVo>
            get() = _cameras ?: arrayOf()

        /**
         * Basic structure of [SVSCamInfosVo]
         */
        inner class SVSCamInfoVo(
            /**
             * The id of the camera
             */
            val id: Int,
            /**
             * The auth of the specific camera
             */
            val privilege: Int
        )
    }
}
