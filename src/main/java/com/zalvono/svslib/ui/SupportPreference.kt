/*
 * A preference that, when tapped, starts the support intent that SupportUrlUtil builds for this
 * context, titled with str_support. The JvmOverloads constructor lets it be created from XML with
 * preferenceStyle as the default style.
 */
package com.zalvono.svslib.ui

import android.content.Context
import android.os.Build
import android.util.AttributeSet

import androidx.annotation.RequiresApi
import androidx.core.content.res.TypedArrayUtils
import androidx.preference.Preference

import com.zalvono.sylib.ui3.feedback.SupportUrlUtil

class SupportPreference @JvmOverloads @RequiresApi(Build.VERSION_CODES.LOLLIPOP) constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = TypedArrayUtils.getAttr(context, R.attr.preferenceStyle, android.R.attr.preferenceStyle),
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {
    init {
        intent = SupportUrlUtil.getSupportIntent(context)
        setTitle(R.string.str_support)
    }
}
