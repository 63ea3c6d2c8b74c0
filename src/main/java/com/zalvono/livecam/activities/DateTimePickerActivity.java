/*
 * Lets the user pick a date and time, or "any time", and returns the choice in seconds in the
 * result intent. The caller passes a title and a starting value in seconds, where DATE_TIME_ANY
 * means any time. onCreate inflates and binds the content, loads that value into the switch and
 * mDisplayCalendar, and refreshes the labels. The date and time dialogs write into that same
 * calendar. finish() always reports RESULT_OK, so every path that closes the screen returns the
 * current choice.
 */
package com.zalvono.livecam.activities;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SvsDateUtils;

import java.util.Calendar;
import java.util.Date;

public class DateTimePickerActivity extends ToolbarActivity {
    public static final String DATE_TIME_TITLE = "date_time_title";
    public static final String DATE_TIME_VALUE = "date_time_value";
    /**
     * Zero is the "any time" marker, so an actual timestamp of 0 seconds cannot be returned.
     */
    public static final int DATE_TIME_ANY = 0;

    @BindView(R.id.switch_any_time)
    protected Switch mSwitchAnyTime;
    @BindView(R.id.layout_any_time)
    protected ConstraintLayout mLayoutAnyTime;
    @BindView(R.id.layout_date_time)
    protected ConstraintLayout mLayoutDateTime;
    @BindView(R.id.date_desc)
    protected TextView mTvDate;
    @BindView(R.id.time_desc)
    protected TextView mTvTime;

    /**
     * The selected moment. It starts as the current time in the default time zone and is read by
     * every dialog and label.
     */
    private Calendar mDisplayCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before initView and the load step, because setChecked there can fire the switch
        // listener, which reads this calendar.
        mDisplayCalendar = Calendar.getInstance();
        initView();
        updateDataFromFilterModel();
        // Called directly because setChecked fires the listener only when the state changes.
        updateDateTimeDesc();
    }

    @Override
    public void finish() {
        // Reuses the launching intent, so the title extra goes back along with the value.
        Intent intent = getIntent();
        // Milliseconds are divided down to seconds and cast to int; for example, 1,700,000,000,000
        // ms becomes 1,700,000,000 s. Leftover milliseconds are dropped.
        int timeInSecond = mSwitchAnyTime.isChecked() ? DATE_TIME_ANY : ((int) (mDisplayCalendar.getTimeInMillis() / DateUtils.SECOND_IN_MILLIS));
        intent.putExtra(DATE_TIME_VALUE, timeInSecond);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void initView() {
        setContentView(R.layout.activity_simple_back_key);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        String title = getIntent().getStringExtra(DATE_TIME_TITLE);
        setTitle(title);
        FrameLayout container = findViewById(R.id.container);
        // Inflated without a parent and then added to the container. ButterKnife binds against
        // this inflated view, not the activity's decor view.
        ScrollView view = (ScrollView) LayoutInflater.from(this)
                .inflate(R.layout.activity_date_time_picker, null);
        container.addView(view);
        ButterKnife.bind(this, view);
        // Turning the switch on or off, whether directly or through the row, shows or hides the
        // date and time rows.
        mSwitchAnyTime.setOnCheckedChangeListener((buttonView, isChecked) -> updateDateTimeDesc());
        mLayoutAnyTime.setOnClickListener(v -> {
            // A tap on the row flips the switch, and the switch listener then updates the view.
            boolean willBeChecked = !mSwitchAnyTime.isChecked();
            mSwitchAnyTime.setChecked(willBeChecked);
        });
        mTvDate.setOnClickListener(v -> {
            openDatePickerDialog();
        });
        mTvTime.setOnClickListener(v -> {
            openTimePickerDialog();
        });
    }

    private void openTimePickerDialog() {
        // Starts at the calendar's hour and minute. The final false selects a 12-hour picker.
        new TimePickerDialog(DateTimePickerActivity.this, (view, hour, minute) -> {
            saveDateTime(hour, minute);
            updateDateTimeDesc();
        }, mDisplayCalendar.get(Calendar.HOUR_OF_DAY), mDisplayCalendar.get(Calendar.MINUTE), false).show();
    }

    private void openDatePickerDialog() {
        // The picker's month is zero-based like Calendar.MONTH, so it is passed back unchanged.
        DatePickerDialog dp = new DatePickerDialog(DateTimePickerActivity.this, (view, year, monthOfYear, dayOfMonth) -> {
            saveDateTime(year, monthOfYear, dayOfMonth);
            updateDateTimeDesc();
        }, mDisplayCalendar.get(Calendar.YEAR), mDisplayCalendar.get(Calendar.MONTH),
                mDisplayCalendar.get(Calendar.DAY_OF_MONTH));

        dp.show();
    }

    private void saveDateTime(int hour, int minute) {
        // Keeps the date and sets the hour and minute. Seconds and milliseconds keep their earlier
        // values.
        mDisplayCalendar.set(mDisplayCalendar.get(Calendar.YEAR), mDisplayCalendar.get(Calendar.MONTH),
                mDisplayCalendar.get(Calendar.DAY_OF_MONTH),
                hour, minute);
    }

    private void saveDateTime(int year, int monthOfYear, int dayOfMonth) {
        // Changes only the date; the time of day stays as it was.
        mDisplayCalendar.set(year, monthOfYear, dayOfMonth);
    }

    private void updateDateTimeDesc() {
        boolean isAnyTime = mSwitchAnyTime.isChecked();
        mLayoutDateTime.setVisibility(isAnyTime ? View.GONE : View.VISIBLE);

        // Labels are not refreshed while "any time" is on. Turning the switch off runs this again.
        if (isAnyTime) {
            return;
        }
        Date date = mDisplayCalendar.getTime();
        String datePattern = "EEE, MMM d, yyyy";
        // "hh" with "a" gives 12-hour time with an AM or PM marker.
        String timePattern = "hh:mm a";
        mTvDate.setText(SvsDateUtils.convertTimestampToDateFmtString(date, datePattern));
        mTvTime.setText(SvsDateUtils.convertTimestampToDateFmtString(date, timePattern));
    }

    private void updateDataFromFilterModel() {
        int dateTime = getIntent().getIntExtra(DATE_TIME_VALUE, DATE_TIME_ANY);
        // A missing extra and an explicit 0 both select "any time".
        if (dateTime == DATE_TIME_ANY) {
            mSwitchAnyTime.setChecked(true);
        } else {
            mSwitchAnyTime.setChecked(false);
            // Multiplied as a long, so 1,700,000,000 s becomes 1,700,000,000,000 ms without int
            // overflow.
            mDisplayCalendar.setTimeInMillis(DateUtils.SECOND_IN_MILLIS * dateTime);
        }
    }
}
