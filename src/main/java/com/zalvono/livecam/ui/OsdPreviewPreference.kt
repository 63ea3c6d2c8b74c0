/*
 * Renders a live sample of the on-screen-display overlay inside a settings list. Each of the four
 * public properties calls notifyChanged when set, which asks the preference list to rebind this
 * item. On each bind, onBindViewHolder first moves the text to the top or bottom edge of the
 * background. It then rebuilds the text from the current date, the current time and the custom
 * text.
 */
package com.zalvono.livecam.ui

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.zalvono.livecam.R
import com.zalvono.livecam.fragment.CameraOsdOverlaySettingFragment
import com.zalvono.svslib.core.util.SVSUtils
import java.text.DateFormat
import java.util.Date

class OsdPreviewPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.preferenceStyle,
    defStyleRes: Int = 0
) : Preference(context, attrs, defStyleAttr, defStyleRes) {

    init {
        // The layout has to supply osd_preview_container, osd_preview_background and a
        // StrokeTextView with id osd_preview_text, because the bind code looks these up by id.
        layoutResource = R.layout.pref_osd_preview
        isSelectable = false
    }

    /**
     * Each setter calls notifyChanged, so changing any one of these values redraws the preview.
     */
    var isShowDate = true
        set(value) {
            field = value
            notifyChanged()
        }
    var isShowTime = true
        set(value) {
            field = value
            notifyChanged()
        }
    var previewText = ""
        set(value) {
            field = value
            notifyChanged()
        }
    var position = CameraOsdOverlaySettingFragment.OsdPosition.TOP
        set(value) {
            field = value
            notifyChanged()
        }

    /**
     * Both vertical anchors are cleared before one is connected, so the text stays pinned only to
     * the edge that position chooses.
     */
    private fun updateConstraint(layout: ConstraintLayout) {
        val secondViewSide =
            if (position == CameraOsdOverlaySettingFragment.OsdPosition.TOP)
                ConstraintSet.TOP else ConstraintSet.BOTTOM
        val constrained = ConstraintSet().apply {
            clone(layout.findViewById<ConstraintLayout>(R.id.osd_preview_container))

            clear(R.id.osd_preview_text, ConstraintSet.TOP)
            clear(R.id.osd_preview_text, ConstraintSet.BOTTOM)

            connect(R.id.osd_preview_text,
                secondViewSide,
                R.id.osd_preview_background,
                secondViewSide,
                SVSUtils.getDimension(R.dimen.settings_text_vertical_margin))
        }

        constrained.applyTo(layout.findViewById(R.id.osd_preview_container))
    }

    private fun updatePreviewTextContent(layout: ConstraintLayout) {
        // One line for the date/time, one for the custom text
        val lineCount = (if (previewText.isNotEmpty()) 1 else 0) +
                (if (isShowDate || isShowTime) 1 else 0)
        val previewTextContent = (if (isShowDate)
            android.text.format.DateFormat.getLongDateFormat(context).format(Date()) + " " else "") +
                (if (isShowTime)
                    DateFormat.getTimeInstance().format(Date()) else "") +
                (if (lineCount == 2) "\n" else "") +
                if (previewText.isNotEmpty()) previewText else ""
        // The black outline of width STROKE_WIDTH is set again on every bind.
        layout.findViewById<StrokeTextView>(R.id.osd_preview_text).apply {
            strokeColor = SVSUtils.getColor(R.color.Black)
            strokeWidth = STROKE_WIDTH
        }
        layout.findViewById<StrokeTextView>(R.id.osd_preview_text).text =
            previewTextContent
        // This caps the view at one line for each part that is present.
        layout.findViewById<StrokeTextView>(R.id.osd_preview_text).maxLines =
            lineCount
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        (holder.itemView as? ConstraintLayout)?.let {
            updateConstraint(it)
            updatePreviewTextContent(it)
        }
    }

    companion object {
        const val STROKE_WIDTH = 3f
    }
}
