/*
 * Draws a horizontal day timeline as a custom View: a patterned strip along the bottom, recorded
 * and action segments over it, minute tick marks with hour labels, and a centered focus-time
 * marker with a time or date label. Horizontal drags move focusTime and report it to
 * timelineView.timelineController. Pinches change a zoom scale that sets how many milliseconds fit
 * across the width. Each onDraw first recomputes the pixel-per-millisecond mapping from the
 * current scale and focusTime, then paints the layers back to front. timelineView must be assigned
 * before the first draw or touch, since drawing and the scroll notifications read its controller.
 */
package com.zalvono.svslib.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.text.format.DateUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import androidx.core.view.GestureDetectorCompat
import com.zalvono.svslib.core.model.SVSManager
import com.zalvono.svslib.core.model.TimelineModel
import com.zalvono.svslib.core.model.TimelineRecModel
import com.zalvono.svslib.core.util.SVSUtils
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The layout is bottom-anchored: the segment strip fills the bottom segmentHeight pixels, scale
 * lines rise from its top edge, and the focus-time bubble sits at the top of the view.
 */
class WidgetTimelineCanvas @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private lateinit var gestureDetector: GestureDetectorCompat
    private lateinit var scaleGestureDetector: ScaleGestureDetector
    /**
     * Must be assigned before any draw or gesture, because onDraw, onScroll and the isScrolling
     * setter all read timelineView.timelineController.
     */
    lateinit var timelineView: TimelineView
    private lateinit var focusTimeBg: Bitmap
    private lateinit var focusTimeLongBg: Bitmap
    private lateinit var focusTimeWideBg: Bitmap
    private lateinit var focusTimeWideLongBg: Bitmap

    /**
     * Save the current density to be the base of scaling
     */
    private var savedScale = DEFAULT_SCALE
        set(value) {
            // Every stored base scale is clamped to 1..288 (DEFAULT_SCALE 12 times 24), so
            // onScaleEnd and setScale cannot make the visible range shorter than five minutes or
            // longer than one day.
            field = value.coerceIn(MIN_SCALE, MAX_SCALE)
        }

    /**
     * A new density between the base and the number while scaling
     */
    private var processingScaleFactor = 1.0f

    /**
     * Minute intervals of the scale lines and the scale texts
     */
    private var scaleLineStepMin = TIME_SCOPE_LIMIT
    /**
     * Both steps are reassigned by updateScaleItemStep from the current scale, and the initial 60
     * is replaced as soon as init runs.
     */
    private var scaleTextStepMin = TIME_SCOPE_LIMIT

    /**
     * Whether is on scaling.
     * See onTouchEvent().
     */
    private var isScaling = false

    /**
     * Whether is on scrolling.
     * See onTouchEvent() and onScroll().
     */
    private var isScrolling = false
        set(value) {
            // onScroll sets true on every move and ACTION_UP sets false on every lift. Returning
            // early on an unchanged value keeps handleScrollStart and handleScrollEnd to one call
            // each per drag.
            if (field == value) return

            field = value

            if (value) {
                timelineView.timelineController.handleScrollStart()
            } else {
                timelineView.timelineController.handleScrollEnd()
            }
        }

    /**
     * Changing the theme recolors only the scale lines and text; the segment and focus-time paints
     * stay the same.
     */
    var isDarkTheme = false
        set(value) {
            field = value
            updateDarkThemePaint()
        }

    /**
     * Orientation switches the text sizes here and, in drawFocusTimeBackground, which bubble
     * bitmap is used.
     */
    var isPortrait = SVSUtils.isPortrait()
        set(value) {
            field = value
            updateOrientationPaint()
        }

    /**
     * The left boundary time on the timeline
     */
    var leftTime = 1L

    /**
     * The focus time on the timeline
     */
    var focusTime = System.currentTimeMillis()
        set(value) {
            // Focus never moves past the current wall-clock time, so a drag toward the future
            // stops at now. Every change requests a redraw.
            field = minOf(value, System.currentTimeMillis())
            postInvalidate()
        }

    /**
     * The time range display on the timeline
     */
    var displayTimeRange = 1L

    /**
     * The x position of center
     */
    private var center = 1f

    /**
     * width (pixel) = time (millisecond) x widthPerMs
     */
    private var widthPerMs = 1f

    /**
     * Get the paint sizes and colors from R.
     */
    private val segmentHeight by lazy { SVSUtils.getDimension(R.dimen.timeline_segment_height).toFloat() }
    /**
     * These dimensions and colors resolve on first use, which for most of them is initPaint during
     * construction.
     */
    private val scaleTextPortraitSize by lazy { SVSUtils.getDimension(R.dimen.timeline_scale_text_portrait).toFloat() }
    private val scaleTextLandScapeSize by lazy { SVSUtils.getDimension(R.dimen.timeline_scale_text_landscape).toFloat() }
    private val scaleTextDarkColor by lazy { SVSUtils.getColor(R.color.timeline_scale_text_dark) }
    private val scaleTextColor by lazy { SVSUtils.getColor(R.color.timeline_scale_text) }
    private val scaleLineLongHeight by lazy { SVSUtils.getDimension(R.dimen.timeline_scale_line_long_height).toFloat() }
    private val scaleLineShortHeight by lazy { SVSUtils.getDimension(R.dimen.timeline_scale_line_short_height).toFloat() }
    private val scaleLineDarkColor by lazy { SVSUtils.getColor(R.color.timeline_scale_line_dark) }
    private val scaleLineColor by lazy { SVSUtils.getColor(R.color.timeline_scale_line) }
    private val scaleItemHeight by lazy { SVSUtils.getDimension(R.dimen.timeline_scale_item_height) }
    private val focusTimeTextPortraitSize by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_text_portrait).toFloat() }
    private val focusTimeTextLandscapeSize by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_text_landscape).toFloat() }
    private val focusTextPortraitTopPadding by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_text_portrait_top_padding) }
    private val focusTextLandscapeTopPadding by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_text_landscape_top_padding) }
    private val focusTimeBgWidth by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_bg_width) }
    private val focusTimeBgLongWidth by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_bg_width_long) }
    private val focusTimeBgPortraitHeight by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_bg_portrait_height) }
    private val focusTimeBgLandscapeHeight by lazy { SVSUtils.getDimension(R.dimen.timeline_focus_time_bg_landscape_height) }
    private val segmentMinWidth by lazy { SVSUtils.getDimension(R.dimen.timeline_action_min_width) }

    /**
     * Some paints
     */
    private val emptyPaint = Paint()
    private val recPaint = Paint()
    private val actionPaint = Paint()
    private val scaleLinePaint = Paint()
    private val scaleTextPaint = Paint()
    private val focusTimeIndicatorPaint = Paint()
    private val focusTimeTextPaint = Paint()
    private val bitmapPaint = Paint()

    /**
     * The order matters: paints and bitmaps need the lazy resources, and updateScaleItemStep runs
     * last. At the default scale 12 it yields 10-minute lines and 30-minute labels over a two-hour
     * window.
     */
    init {
        initPaint()
        initBitmap()
        initGestureDetector()
        initScaleGestureDetector()
        updateScaleItemStep()
    }

    /**
     * Combines the committed scale with the live pinch factor. For example, savedScale 12 and a
     * pinch factor 2 give 24, which shows one hour across the width.
     */
    fun getCurrentScale(): Float = (savedScale * processingScaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)

    /**
     * Stores the clamped base scale and recomputes the tick steps. A pinch in progress still
     * multiplies on top of it until onScaleEnd.
     */
    fun setScale(scale: Float) {
        savedScale = scale
        updateScaleItemStep()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        /**
         * Priority: ScaleGestureDetector > GestureDetectorCompat
         * So offer touch event to scaleGestureDetector first, then offer to gestureDetector.
         */
        scaleGestureDetector.onTouchEvent(event)
        // Single-finger scrolling is fed only while no pinch is active, so a two-finger gesture
        // does not also move focusTime.
        if (!isScaling && !scaleGestureDetector.isInProgress) {
            gestureDetector.onTouchEvent(event)
        }

        // Clearing isScrolling here, rather than in a gesture callback, is what sends
        // handleScrollEnd when the finger lifts or the gesture is cancelled.
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            isScaling = false
            isScrolling = false
        }
        // Consuming every event keeps the view receiving the rest of the gesture after
        // ACTION_DOWN.
        return true
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Must run before drawing, because every layer below reads leftTime, widthPerMs and
        // center.
        updateParameter()

        canvas?.run {
            // Layers go back to front: the empty pattern, then recordings, then actions over them,
            // then ticks and the focus marker.
            drawEmptyStyle(this)
            drawTimelineSegment(this, timelineView.timelineController.timelineRec)
            drawTimelineSegment(this, timelineView.timelineController.timelineAction)
            drawScaleItem(this)
            drawFocusTime(this)
        }
    }

    private fun updateParameter() {
        center = width / 2f
        // At the default scale 12, 86,400,000 ms / 12 gives 7,200,000 ms (two hours). On a 1080 px
        // view that is 0.00015 px per ms, with focusTime at the center and leftTime one hour
        // earlier.
        displayTimeRange = (DateUtils.DAY_IN_MILLIS / getCurrentScale()).toLong()
        widthPerMs = width / displayTimeRange.toFloat()
        leftTime = focusTime - (displayTimeRange / 2)
        invalidate()
    }

    private fun updateScaleItemStep() {
        val scale = getCurrentScale()
        // Thresholds are multiples of DEFAULT_SCALE 12, checked from the most zoomed-in down. At
        // 240 or more every minute is labelled; 24 up to 36 gives 10-minute lines and labels;
        // below 2 gives hourly lines with labels every four hours.
        when {
            scale >= DEFAULT_SCALE * 20 -> {
                scaleLineStepMin = 1
                scaleTextStepMin = 1
            }
            scale >= DEFAULT_SCALE * 5 -> {
                scaleLineStepMin = 1
                scaleTextStepMin = 5
            }
            scale >= DEFAULT_SCALE * 4 -> {
                scaleLineStepMin = 5
                scaleTextStepMin = 5
            }
            scale >= DEFAULT_SCALE * 3 -> {
                scaleLineStepMin = 5
                scaleTextStepMin = 10
            }
            scale >= DEFAULT_SCALE * 2 -> {
                scaleLineStepMin = 10
                scaleTextStepMin = 10
            }
            scale >= DEFAULT_SCALE * 2 / 3 -> {
                scaleLineStepMin = 10
                scaleTextStepMin = 30
            }
            scale >= DEFAULT_SCALE / 3 -> {
                scaleLineStepMin = 30
                scaleTextStepMin = 60
            }
            scale >= DEFAULT_SCALE / 6 -> {
                scaleLineStepMin = 30
                scaleTextStepMin = 120
            }
            else -> {
                scaleLineStepMin = TIME_SCOPE_LIMIT
                scaleTextStepMin = TIME_SCOPE_LIMIT * 4
            }
        }
        postInvalidate()
    }

    private fun updateDarkThemePaint() {
        scaleLinePaint.color = if (isDarkTheme) scaleLineDarkColor else scaleLineColor
        scaleTextPaint.color = if (isDarkTheme) scaleTextDarkColor else scaleTextColor
        postInvalidate()
    }

    private fun updateOrientationPaint() {
        scaleTextPaint.textSize = if (isPortrait) scaleTextPortraitSize else scaleTextLandScapeSize
        focusTimeTextPaint.textSize = if (isPortrait) focusTimeTextPortraitSize else focusTimeTextLandscapeSize
        postInvalidate()
    }

    private fun initPaint() {
        emptyPaint.apply {
            // The tiled pattern shader at 30% alpha (76 of 255) shows where no segment has been
            // drawn over it.
            shader = BitmapShader(
                SVSUtils.getBitmap(R.drawable.timeline_rec_pattern),
                Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT
            )
            strokeWidth = segmentHeight
            alpha = (0.3 * 255).toInt() // 30%
        }

        recPaint.apply {
            // Segment paints use a stroke as thick as the strip, so a line drawn at the strip's
            // mid-height fills it from top to bottom.
            strokeWidth = segmentHeight
            color = SVSUtils.getColor(R.color.timeline_rec)
        }

        actionPaint.apply {
            strokeWidth = segmentHeight
            color = SVSUtils.getColor(R.color.timeline_action)
        }

        scaleLinePaint.apply {
            strokeWidth = SVSUtils.getDimension(R.dimen.timeline_scale_line_width).toFloat()
            color =  if (isDarkTheme) scaleLineDarkColor else scaleLineColor
        }

        scaleTextPaint.apply {
            // Centered alignment makes each label's x the tick position itself.
            textAlign = Paint.Align.CENTER
            textSize = if (isPortrait) scaleTextPortraitSize else scaleTextLandScapeSize
            color = if (isDarkTheme) scaleTextDarkColor else scaleTextColor
        }

        focusTimeIndicatorPaint.apply {
            strokeWidth = SVSUtils.getDimension(R.dimen.timeline_focus_time_indicator_width).toFloat()
            color = Color.WHITE
        }

        focusTimeTextPaint.apply {
            textAlign = Paint.Align.CENTER
            textSize = if (isPortrait) focusTimeTextPortraitSize else focusTimeTextLandscapeSize
            color = SVSUtils.getColor(R.color.timeline_focus_time_text)
        }

        bitmapPaint.apply {
            alpha = 255
        }
    }

    /**
     * Loads four bubble bitmaps: a short width for time only and a long width for date plus time,
     * each in a portrait and a landscape height. One options object is changed between loads, so
     * each assignment must come before its load. A null result throws during construction.
     */
    private fun initBitmap() {
        val options = BitmapFactory.Options().apply {
            outWidth = focusTimeBgWidth
            outHeight = focusTimeBgPortraitHeight
        }
        focusTimeBg = SVSUtils.getBitmap(R.drawable.icon_time_focus, options)!!

        options.outWidth = focusTimeBgLongWidth
        focusTimeLongBg = SVSUtils.getBitmap(R.drawable.icon_time_focus_long, options)!!

        options.outWidth = focusTimeBgWidth
        options.outHeight = focusTimeBgLandscapeHeight
        focusTimeWideBg = SVSUtils.getBitmap(R.drawable.icon_time_focus_wide, options)!!

        options.outWidth = focusTimeBgLongWidth
        focusTimeWideLongBg = SVSUtils.getBitmap(R.drawable.icon_time_focus_wide_long, options)!!
    }

    private fun initGestureDetector() {

        gestureDetector = GestureDetectorCompat(
            SVSManager.context,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent?,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    isScrolling = true
                    // distanceX is previous x minus current x, so dragging left gives a positive
                    // value and moves focus later. For example, 100 px at 0.00015 px per ms
                    // advances about 666,667 ms, roughly eleven minutes. widthPerMs comes from the
                    // last onDraw.
                    focusTime += (distanceX / widthPerMs).toLong()
                    // The controller receives the value after the focusTime setter has capped it
                    // at now.
                    timelineView.timelineController.handleScroll(focusTime)
                    return true
                }

                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent?,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // Flings add no momentum; the base listener returns false.
                    return super.onFling(e1, e2, velocityX, velocityY)
                }
            }
        ).apply {
            // Long press is not handled here.
            setIsLongpressEnabled(false)
        }
    }

    private fun initScaleGestureDetector() {
        scaleGestureDetector = ScaleGestureDetector(
            SVSManager.context,
            object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
                override fun onScaleBegin(detector: ScaleGestureDetector?): Boolean {
                    // Starting a pinch ends any drag in progress, which notifies the controller
                    // through the isScrolling setter.
                    isScaling = true
                    isScrolling = false
                    return true
                }

                override fun onScale(detector: ScaleGestureDetector?): Boolean {
                    // Returning false below leaves the detector's previous span unchanged, so
                    // scaleFactor stays the ratio to the span at gesture start. It is therefore
                    // stored as a replacement, not multiplied, until onScaleEnd folds it into
                    // savedScale.
                    processingScaleFactor = detector?.scaleFactor ?: 1f
                    updateScaleItemStep()
                    invalidate()
                    return false
                }

                override fun onScaleEnd(detector: ScaleGestureDetector?) {
                    // The setter clamps the product; savedScale 12 and a final factor 3 commit 36.
                    // The factor is then reset so getCurrentScale does not apply it twice.
                    savedScale *= processingScaleFactor
                    processingScaleFactor = 1f
                    updateScaleItemStep()
                    super.onScaleEnd(detector)
                }
            }
        ).apply {
            // Disable the quick scale gesture.
            isQuickScaleEnabled = false
        }

        // Any failure to reach the private field, such as it being absent, leaves the detector's
        // default minimum span in place.
        try {
            // Set min span to zero to make scaleGestureDetector more sensitive.
            scaleGestureDetector.javaClass.getDeclaredField("mMinSpan").apply {
                isAccessible = true
                setInt(scaleGestureDetector, 0)
            }
        } catch (e: Exception) {
            // Do nothing
        }
    }

    private fun drawEmptyStyle(canvas: Canvas) {
        // Centering the thick stroke segmentHeight/2 above the bottom makes it cover exactly the
        // bottom segmentHeight pixels.
        val timelineY = height - segmentHeight / 2f
        canvas.drawLine(0f, timelineY, width.toFloat(), timelineY, emptyPaint)
    }

    private inline fun <reified ModelType : TimelineModel> drawTimelineSegment(
        canvas: Canvas,
        timelineModelList: List<ModelType>
    ) {
        // Each visible model becomes four floats (startX, y, stopX, y), the layout drawLines
        // expects. Iteration runs over a copy of the list, so changes made to the source while
        // drawing are not seen.
        canvas.drawLines(
            CopyOnWriteArrayList(timelineModelList).mapNotNull { model ->
                val startX = (model.startDate.time - leftTime) * widthPerMs
                // Very short entries are widened to segmentMinWidth so they stay visible. Entries
                // lying wholly left of 0 or right of width are dropped.
                val stopX = maxOf((model.stopDate.time - leftTime) * widthPerMs, startX + segmentMinWidth)
                return@mapNotNull if (stopX < 0 || startX > width) {
                    null
                } else {
                    val timelineY = height - segmentHeight / 2f
                    listOf(startX, timelineY, stopX, timelineY)
                }
            }.flatten().toFloatArray(),
            when (ModelType::class) {
                // The paint is picked from the list's type argument at the call site, not from
                // each element. TimelineRecModel lists use the record color; all others use the
                // action color.
                TimelineRecModel::class -> recPaint
                else -> actionPaint
            }
        )
    }

    private fun drawScaleItem(canvas: Canvas) {
        var lineY: Float
        val timelineY = height - segmentHeight
        // ascent() is negative, so subtracting it puts the top of each label scaleItemHeight above
        // the strip.
        var textY = timelineY - scaleItemHeight - scaleTextPaint.ascent()
        val calendar = Calendar.getInstance()

        calendar.timeInMillis = leftTime
        // Ticks are placed in local minutes since midnight, and leftMs is the exact local offset
        // of the left edge. A left edge at 13:07:30 gives startMin 787 and leftMs 47,250,000.
        val startMin = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]
        val leftMs: Long = startMin * 60000L + calendar[Calendar.SECOND] * 1000L + calendar[Calendar.MILLISECOND]

        calendar.timeInMillis = leftTime + displayTimeRange
        val endMin = calendar[Calendar.HOUR_OF_DAY] * 60 + calendar[Calendar.MINUTE]

        // The range starts at the step boundary at or before the left edge and ends one step past
        // the right edge, so ticks partly off either side are still drawn. With step 10, 13:07 to
        // 15:07 runs from 780 to 910. If the right edge falls on the next day, or a full day makes
        // endMin equal startMin, 1440 is added and getTimeString wraps the hour.
        IntRange(
            startMin / scaleLineStepMin * scaleLineStepMin,
            ((if (endMin <= startMin) endMin + 60 * 24 else endMin) / scaleLineStepMin + 1) * scaleLineStepMin
        ).step(scaleLineStepMin).forEach {
            // Hour marks get the long line and every other tick the short one.
            lineY = if (it % 60 == 0) {
                timelineY - scaleLineLongHeight
            } else {
                timelineY - scaleLineShortHeight
            }
            ((it * 60000L - leftMs) * widthPerMs)
                .let { x ->
                    canvas.drawLine(x, lineY, x, timelineY, scaleLinePaint)

                    // Labels go only on ticks that are also multiples of the text step. In every
                    // branch of updateScaleItemStep the text step is a multiple of the line step.
                    if (it % scaleTextStepMin == 0) {
                        canvas.drawText(getTimeString(it), x, textY, scaleTextPaint)
                    }
                }
        }
    }

    private fun drawFocusTime(canvas: Canvas) {
        val timelineY = height - segmentHeight

        // The marker spans only the segment strip, from its top edge to the bottom of the view, at
        // the horizontal center where focusTime maps.
        canvas.drawLine(center, timelineY, center, height.toFloat(), focusTimeIndicatorPaint)

        // Outside today the label gains a MM/dd prefix, and the longer bubble bitmap is chosen to
        // fit it.
        val isPlayingToday = DateUtils.isToday(focusTime)
        val focusTimeTopPadding = if (isPortrait) {
            focusTextPortraitTopPadding
        } else {
            focusTextLandscapeTopPadding
        }
        drawFocusTimeBackground(canvas, isPlayingToday)
        canvas.drawText(getDateFmtString(focusTime, !isPlayingToday), center, focusTimeTopPadding - focusTimeTextPaint.ascent(), focusTimeTextPaint)
    }

    private fun drawFocusTimeBackground(canvas: Canvas, isPlayingToday: Boolean) {
        val focusTimeBgBitmap = if (isPortrait) {
            if (isPlayingToday) {
                focusTimeBg
            } else {
                focusTimeLongBg
            }
        } else {
            if (isPlayingToday) {
                focusTimeWideBg
            } else {
                focusTimeWideLongBg
            }
        }
        // The bubble is centered on the marker and pinned to the top of the view.
        canvas.drawBitmap(focusTimeBgBitmap, center - focusTimeBgBitmap.width / 2f, 0f, bitmapPaint)
    }

    /**
     * For focus time text.
     */
    private fun getDateFmtString(timeMs: Long, isShowDate: Boolean): String {
        var time = ""
        val cal = Calendar.getInstance()
        cal.timeInMillis = timeMs
        if (isShowDate) {
            // Calendar.MONTH is zero-based, hence the +1.
            time = "${getTwoDigitString(cal[Calendar.MONTH] + 1)}/${getTwoDigitString(cal[Calendar.DATE])} "
        }
        time += "${getTwoDigitString(cal[Calendar.HOUR_OF_DAY])}" +
                ":${getTwoDigitString(cal[Calendar.MINUTE])}" +
                ":${getTwoDigitString(cal[Calendar.SECOND])}"
        return time
    }

    /**
     * For scale item text.
     */
    private fun getTimeString(timeInMinute: Int): String =
        "${getTwoDigitString(timeInMinute / 60 % 24)}" +
                ":${getTwoDigitString(timeInMinute % 60)}"

    /**
     * Two-digit text of a number, looked up from a prebuilt table.
     */
    private fun getTwoDigitString(num: Int) = lookupTable[num.coerceIn(0, TIME_SCOPE_LIMIT)]

    /**
     * DEFAULT_SCALE is 12 and MAX_SCALE is 288, so displayed ranges run from 86,400,000 ms at
     * scale 1 down to 300,000 ms (five minutes) at 288.
     */
    companion object {
        const val TIME_SCOPE_LIMIT = 60
        const val DEFAULT_SCALE = TIME_SCOPE_LIMIT / 5f
        const val MAX_SCALE =  DEFAULT_SCALE * 24
        const val MIN_SCALE = 1f

        /**
         * Holds 60 strings, 00 to 59, shared by all instances and built on first use. Numbers
         * below 10 get a leading zero.
         */
        val lookupTable by lazy {
            Array(TIME_SCOPE_LIMIT) {
                return@Array (if (it < 10) "0" else "") + it
            }
        }
    }
}
