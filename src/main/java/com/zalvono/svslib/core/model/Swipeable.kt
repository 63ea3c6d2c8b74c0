/*
 * Describes a selectable list row that is either a header or a normal item, with isHeader derived
 * from viewType.
 */
package com.zalvono.svslib.core.model

import com.zalvono.svslib.core.util.Common

interface Swipeable {
    var headerName: String
    val itemId: Int
    var viewType: ViewType
    val isHeader: Boolean
        get() = viewType == ViewType.HEADER
    var isSelected: Boolean
    fun toggleSelected() : Boolean {
        isSelected = !isSelected
        return isSelected
    }
    enum class ViewType {
        HEADER, NORMAL;

        companion object {
            /**
             * Passes NORMAL to Common.getEnum as the fallback value.
             */
            fun get(value: Int): ViewType = Common.getEnum(value, NORMAL) as ViewType
        }
    }
}
