/*
 * Models a thumbnail-list response for Gson: an array of entries, each with a success flag and a
 * thumbnail string that reads as empty when null.
 */
package com.zalvono.svslib.core.vos.rec

import com.google.gson.annotations.SerializedName
import com.zalvono.svslib.core.vos.BasicVo

class SVSRecThumbnailListVo(
    val data: Array<SVSRecThumbnailVo>
) : BasicVo() {
    inner class SVSRecThumbnailVo(
        @SerializedName("thumbnail")
        private val _thumbnail: String?,
        val success: Boolean
    ) {
        val thumbnail: String
            get() = _thumbnail ?: ""
    }
}
