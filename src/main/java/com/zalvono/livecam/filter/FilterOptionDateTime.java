/*
 * Filter row for a time range with separate from and to entries, each kept as Unix seconds where 0
 * means any time. Each entry opens DateTimePickerActivity under its own code, REQ_DATE_TIME_FROM
 * or REQ_DATE_TIME_TO, and isTheSameRequestCode accepts both besides the row's own code. parse
 * merges the returned value into a copy of the current range and clamps an inverted range with a
 * toast. setData then shows both ends formatted, or as "any". Clicks and parse need setData to
 * have run first.
 */
package com.zalvono.livecam.filter;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.DateTimePickerActivity;
import com.zalvono.livecam.utils.SvsDateUtils;
import com.zalvono.livecam.utils.SynoUtils;

import java.util.Date;

public class FilterOptionDateTime extends FilterOptionBase<FilterOptionDateTime.DateTimeParam> {

    /**
     * Second-line text views of the from and to sub-rows, assigned in initView.
     */
    private TextView mFrom;
    private TextView mTo;

    public static class DateTimeParam {
        /**
         * Seconds since the epoch; 0 stands for an open end.
         */
        public int mFrom;
        public int mTo;

        public DateTimeParam(int from, int to) {
            mFrom = from;
            mTo = to;
        }

        public DateTimeParam(Date timeFrom, Date timeTo) {
            // Milliseconds are divided by 1000 and then cast, so 5,500 ms gives 5. A null Date
            // becomes 0, meaning any time.
            mFrom = (null == timeFrom) ? 0 : (int)(timeFrom.getTime() / 1000);
            mTo = (null == timeTo) ? 0 : (int)(timeTo.getTime() / 1000);
        }

        /**
         * Zero is the only value treated as an open end.
         */
        public static boolean isAnyTime(int timestamp) {
            return (timestamp == 0);
        }
    }

    public FilterOptionDateTime(@NonNull Activity activity, optionRequestCode requestCode) {
        super(activity, requestCode);
        // Runs after super(), once item_setting_date_time is inflated. Both sub-rows reuse the
        // text_first_line and text_second_line ids, so initView searches inside each container.
        initView();
    }

    private void initView() {
        View fromContainer = findViewById(R.id.date_from);
        View toContainer = findViewById(R.id.date_to);
        TextView fromTitle = fromContainer.findViewById(R.id.text_first_line);
        TextView toTitle = toContainer.findViewById(R.id.text_first_line);
        fromTitle.setText(R.string.str_time_from);
        toTitle.setText(R.string.str_time_to);
        mFrom = fromContainer.findViewById(R.id.text_second_line);
        mTo = toContainer.findViewById(R.id.text_second_line);
    }

    @Override
    protected void addClickListener() {
        // The picker receives the current from value in seconds. Clicks before setData are
        // ignored.
        findViewById(R.id.date_from).setOnClickListener((v -> {
            if(mData == null) {
                return;
            }
            Intent intent = new Intent(mFilterActivity, DateTimePickerActivity.class);
            intent.putExtra("date_time_value", mData.mFrom);
            intent.putExtra("date_time_title",
                    SynoUtils.getString(R.string.str_time_from));
            // Uses the fixed REQ_DATE_TIME_FROM code rather than mRequestCode, so parse can tell
            // which end was edited.
            mFilterActivity.startActivityForResult(intent,
                    optionRequestCode.REQ_DATE_TIME_FROM.ordinal());
        }));

        findViewById(R.id.date_to).setOnClickListener((v -> {
            if(mData == null){
                return;
            }
            Intent intent = new Intent(mFilterActivity, DateTimePickerActivity.class);
            intent.putExtra("date_time_value", mData.mTo);
            intent.putExtra("date_time_title",
                    SynoUtils.getString(R.string.str_time_to));
            mFilterActivity.startActivityForResult(intent,
                    optionRequestCode.REQ_DATE_TIME_TO.ordinal());
        }));
    }

    @Override
    public DateTimeParam parse(Intent data, int requestCode) {
        // With no current range to merge into, an all-any range is returned.
        if(mData == null) {
            Log.e(getClass().getSimpleName(), "You have to call setData before updating values");
            return new DateTimeParam(0, 0);
        }
        // Only the end that matches requestCode takes the picker's value, and it falls back to its
        // current value if the extra is missing. The other end is kept, and any other code leaves
        // both ends unchanged.
        DateTimeParam param  = new DateTimeParam(
                optionRequestCode.REQ_DATE_TIME_FROM.ordinal() == requestCode ?
                        data.getIntExtra("date_time_value", mData.mFrom) : mData.mFrom,
                optionRequestCode.REQ_DATE_TIME_TO.ordinal() == requestCode ?
                        data.getIntExtra("date_time_value", mData.mTo) : mData.mTo);

        // When both ends are set and from is later than to, the end just edited is pulled to the
        // other end. For example, with to=100, a new from=200 gives from=100, to=100. Edits with
        // any other code move to instead.
        if (!DateTimeParam.isAnyTime(param.mFrom) &&
                !DateTimeParam.isAnyTime(param.mTo) &&
                param.mFrom > param.mTo) {
            if (optionRequestCode.REQ_DATE_TIME_FROM.ordinal() == requestCode) {
                param.mFrom = param.mTo;
            } else {
                param.mTo = param.mFrom;
            }
            Toast.makeText(mFilterActivity, R.string.str_invalid_date_time_range, Toast.LENGTH_SHORT).show();
        }
        return param;
    }

    @Override
    protected void updateOptionValue() {
        if(mData == null) {
            Log.e(getClass().getSimpleName(), "You have to call setData before updating values");
            return;
        }
        String from, to;
        String format = "yyyy/MM/dd HH:mm";

        // Seconds are widened to long before multiplying by 1000, so the millisecond value does
        // not overflow int.
        from = DateTimeParam.isAnyTime(mData.mFrom) ? SynoUtils.getString(R.string.str_any) :
                SvsDateUtils.convertTimestampToDateFmtString((long)(mData.mFrom) * 1000, format);
        to = DateTimeParam.isAnyTime(mData.mTo) ? SynoUtils.getString(R.string.str_any) :
                SvsDateUtils.convertTimestampToDateFmtString((long)(mData.mTo) * 1000, format);

        mFrom.setText(from);
        mTo.setText(to);
    }

    @Override
    public boolean isTheSameRequestCode(int requestCode) {
        // Also accepts both sub-row codes, so results from either picker are routed to this row's
        // parse.
        return super.isTheSameRequestCode(requestCode) ||
                optionRequestCode.REQ_DATE_TIME_FROM.ordinal() == requestCode ||
                optionRequestCode.REQ_DATE_TIME_TO.ordinal() == requestCode;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_setting_date_time;
    }

}
