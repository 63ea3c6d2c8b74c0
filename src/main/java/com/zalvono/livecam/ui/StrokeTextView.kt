/*
 * Draws its text twice on each frame, first as an outline in strokeColor at strokeWidth and then
 * filled in the normal text colors on top. The defaults of a transparent color and width 0 hide
 * the outline until a caller sets both values.
 */
package com.zalvono.livecam.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.TextView
import com.zalvono.livecam.R
import com.zalvono.svslib.core.util.SVSUtils

class StrokeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.checkedTextViewStyle,
    defStyleRes: Int = 0
) : TextView(context, attrs, defStyleAttr, defStyleRes) {

    var strokeColor: Int = SVSUtils.getColor(R.color.transparent)
    var strokeWidth: Float = 0f

    override fun onDraw(canvas: Canvas?) {
        // The color list is saved first, because setTextColor for the stroke pass replaces it and
        // the fill pass has to put it back.
        val textColor: ColorStateList? = textColors

        paint.apply {
            style = Paint.Style.STROKE
            strokeWidth = this@StrokeTextView.strokeWidth
        }
        setTextColor(strokeColor)
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL
        setTextColor(textColor)
        super.onDraw(canvas)
    }
}
