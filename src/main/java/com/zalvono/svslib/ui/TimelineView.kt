/*
 * Timeline bar that wraps a WidgetTimelineCanvas together with play/pause, speed, go-to and live
 * buttons. Each state property stores its field and then pushes the change to the canvas or to the
 * affected button, so callers just assign properties. focusDate and scale keep no state here and
 * read or write the canvas directly. init inflates the layout, links the canvas back to this view
 * and runs updateView once, because the initial property values are set without running their
 * setters. Height follows orientation and the enabled state, both on attach and on configuration
 * changes.
 */
package com.zalvono.svslib.ui

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.zalvono.svslib.core.util.SVSUtils

import java.util.Date

/**
 * View for the Timeline
 */
class TimelineView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Call-back interface for Timeline
     */
    lateinit var timelineController: TimelineControllerInterface

    /**
     * Dark theme changes the canvas colors and, through updateView, this view's background and the
     * normal colors of every button.
     */
    var isDarkTheme: Boolean = false
        set(value) {
            field = value
            findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).isDarkTheme = field
            updateView()
        }

    /**
     * Only the speed button is restyled. While toggled, it uses the toggle colors in either theme.
     */
    var isSpeedToggle: Boolean = false
        set(value) {
            field = value
            updateSpeedButtonStyle()
        }

    /**
     * Starts from the current device orientation and is kept in sync by onConfigurationChanged.
     * The setter updates the canvas, the top padding and which buttons show.
     */
    var isPortrait = SVSUtils.isPortrait()
        set(value) {
            field = value
            findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).isPortrait = field
            updateView()
        }

    var isPlay = true
        set(value) {
            field = value
            findViewById<ImageView>(R.id.timeline_playpause_img).setImageResource(if (isPlay) R.drawable.bt_timeline_pause else R.drawable.bt_timeline_play)
        }

    var isLiveView = true
        set(value) {
            field = value
            updateLiveButtonStyle()
        }

    /**
     * These setters, like updateView, show a button only when its flag is set and the view is in
     * portrait.
     */
    var isShowPlayPause = true
        set(value) {
            field = value
            findViewById<FrameLayout>(R.id.timeline_playpause).visibility = if (isShowPlayPause && isPortrait) View.VISIBLE else View.GONE
        }
    var isShowSpeed = true
        set(value) {
            field = value
            findViewById<FrameLayout>(R.id.timeline_speed).visibility = if (isShowSpeed && isPortrait) View.VISIBLE else View.GONE
        }
    var isShowGoto = true
        set(value) {
            field = value
            findViewById<FrameLayout>(R.id.timeline_goto).visibility = if (isShowGoto && isPortrait) View.VISIBLE else View.GONE
        }
    var isShowLive = true
        set(value) {
            field = value
            findViewById<FrameLayout>(R.id.timeline_live).visibility = if (isShowLive && isPortrait) View.VISIBLE else View.GONE
        }

    /**
     * Converts between a Date and the canvas focus time in epoch milliseconds.
     */
    var focusDate : Date
        get() = Date(findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).focusTime)
        set(value) {
            findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).focusTime = value.time
        }

    var scale: Float
        get() = findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).getCurrentScale()
        set(value) {
            findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).setScale(value)
        }

    init {
        View.inflate(context, R.layout.timeline, this)
        findViewById<WidgetTimelineCanvas>(R.id.timeline_canvas).timelineView = this
        updateView()
    }

    fun setSpeedText(text: String) {
        findViewById<TextView>(R.id.timeline_speed_text).text = text
        // Text longer than four characters uses 10sp instead of 12sp. For example, "0.25x" (5
        // characters) gets 10, while "1.5x" (4 characters) gets 12.
        findViewById<TextView>(R.id.timeline_speed_text).textSize = if (text.length > 4) 10f else 12f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // layoutParams is assigned by the parent when this view is added, so the height is written
        // here after attachment rather than in init.
        updateLayoutHeight()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)

        // A null configuration compares unequal to portrait, so it is treated as landscape.
        isPortrait = newConfig?.orientation == Configuration.ORIENTATION_PORTRAIT

        // The isPortrait setter has already restyled the view; this step then resizes the height
        // for the new orientation.
        updateLayoutHeight()
    }

    // =============================
    // Private
    // =============================
    private fun updateView() {
        // Both the top padding and the four button visibilities depend on isPortrait. In
        // landscape, all four buttons are hidden whatever their show flags say.
        val topPadding = SVSUtils.getDimension(if (isPortrait) R.dimen.timeline_portrait_top_padding else R.dimen.timeline_landscape_top_padding)
        setPadding(0, topPadding, 0, 0)

        updateBackgroundColor()

        findViewById<FrameLayout>(R.id.timeline_playpause).visibility = if (isShowPlayPause && isPortrait) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.timeline_speed).visibility = if (isShowSpeed && isPortrait) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.timeline_goto).visibility = if (isShowGoto && isPortrait) View.VISIBLE else View.GONE
        findViewById<FrameLayout>(R.id.timeline_live).visibility = if (isShowLive && isPortrait) View.VISIBLE else View.GONE

        updateAllButtonsStyle()

        requestLayout()
    }

    private fun updateBackgroundColor() {
        val color = SVSUtils.getColor(if (isDarkTheme) R.color.timeline_bg_dark else R.color.timeline_bg)
        setBackgroundColor(color)
    }

    private fun updateLayoutHeight() {
        // A disabled view collapses to zero height. Otherwise the height is the portrait or
        // landscape dimension.
        layoutParams.height = when {
            isEnabled -> SVSUtils.getDimension(if (isPortrait) R.dimen.timeline_portrait_height else R.dimen.timeline_landscape_height)
            else -> 0
        }
    }

    private fun updateAllButtonsStyle() {
        updatePlayPauseButtonStyle()
        updateSpeedButtonStyle()
        updateGotoButtonStyle()
        updateLiveButtonStyle()
    }

    /**
     * Play/pause and go-to always pass false, so they only follow the theme. Every button
     * background in the layout must be a GradientDrawable, or these casts throw
     * ClassCastException.
     */
    private fun updatePlayPauseButtonStyle() {
        findViewById<ImageView>(R.id.timeline_playpause_img).setColorFilter(getForegroundColor(false))
        (findViewById<ImageView>(R.id.timeline_playpause_img).background as GradientDrawable).setColor(getBackgroundColor(false))
    }

    private fun updateSpeedButtonStyle() {
        findViewById<TextView>(R.id.timeline_speed_text).setTextColor(getForegroundColor(isSpeedToggle))
        (findViewById<TextView>(R.id.timeline_speed_text).background as GradientDrawable).setColor(getBackgroundColor(isSpeedToggle))
    }

    private fun updateGotoButtonStyle() {
        findViewById<ImageView>(R.id.timeline_goto_img).setColorFilter(getForegroundColor(false))
        (findViewById<ImageView>(R.id.timeline_goto_img).background as GradientDrawable).setColor(getBackgroundColor(false))
    }

    private fun updateLiveButtonStyle() {
        // The live button shows toggle colors while isLiveView is true.
        findViewById<ImageView>(R.id.timeline_live_img).setColorFilter(getForegroundColor(isLiveView))
        (findViewById<ImageView>(R.id.timeline_live_img).background as GradientDrawable).setColor(getBackgroundColor(isLiveView))
    }

    /**
     * The toggle color takes priority over the theme: isToggle true gives the toggle color even in
     * dark theme. Otherwise the dark or light color is chosen by isDarkTheme.
     */
    private fun getForegroundColor(isToggle: Boolean): Int {
        return if (isToggle) {
            SVSUtils.getColor(R.color.player_control_panel_button_fg_toggle)
        } else {
            if (isDarkTheme) {
                SVSUtils.getColor(R.color.player_control_panel_button_fg_dark)
            } else {
                SVSUtils.getColor(R.color.player_control_panel_button_fg)
            }
        }
    }

    /**
     * Makes the same choice as getForegroundColor, but for the button fill.
     */
    private fun getBackgroundColor(isToggle: Boolean): Int {
        return if (isToggle) {
            SVSUtils.getColor(R.color.player_control_panel_button_bg_toggle)
        } else {
            if (isDarkTheme) {
                SVSUtils.getColor(R.color.player_control_panel_button_bg_dark)
            } else {
                SVSUtils.getColor(R.color.player_control_panel_button_bg)
            }
        }
    }
}
