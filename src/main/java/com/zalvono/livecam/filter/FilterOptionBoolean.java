/*
 * Filter row showing a title and a yes, no or any value. Once data is set, clicking the row opens
 * SelectBooleanActivity with the title and the current choice under this row's request code. parse
 * reads the chosen int back from the result Intent, and setData with that value shows the matching
 * string.
 */
package com.zalvono.livecam.filter;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.SelectBooleanActivity;
import com.zalvono.livecam.utils.SynoUtils;

public class FilterOptionBoolean extends FilterOptionBase<FilterOptionBoolean.BooleanParam> {

    private TextView mTitle;
    private TextView mValue;

    public FilterOptionBoolean(@NonNull Activity activity, String name, optionRequestCode requestCode) {
        super(activity, requestCode);
        // Lookups work here because the base constructor has already inflated
        // item_settings_two_line into this view.
        mTitle = findViewById(R.id.text_first_line);
        mValue = findViewById(R.id.text_second_line);
        setOptionTitle(name);
    }

    @Override
    protected void addClickListener() {
        findViewById(R.id.layout_container).setOnClickListener((v -> {
            // Clicks are ignored until setData has supplied a value to pre-select.
            if(mData == null) {
                return;
            }
            Intent intent = new Intent(mFilterActivity, SelectBooleanActivity.class);
            intent.putExtra(SelectBooleanActivity.TITLE, mTitle.getText());
            intent.putExtra(SelectBooleanActivity.DATA_VALUE, mData.mSelectValue);

            // The result returns to the activity with mRequestCode, which the inherited
            // isTheSameRequestCode matches.
            mFilterActivity.startActivityForResult(intent, mRequestCode);
        }));
    }

    private void setOptionTitle(String title) {
        mTitle.setText(title);
    }

    @Override
    protected void updateOptionValue() {
        if(mData == null) {
            return;
        }

        int id;
        // Any value other than yes or no, including SELECT_DATA_ANY, shows "any".
        switch (mData.mSelectValue) {
            case SelectBooleanActivity.SELECT_DATA_YES:
                id = R.string.str_yes;
                break;
            case SelectBooleanActivity.SELECT_DATA_NO:
                id = R.string.str_no;
                break;
            default:
                id = R.string.str_any;
                break;
        }
        mValue.setText(SynoUtils.getString(id));
    }

    @Override
    public BooleanParam parse(Intent data, int requestCode) {
        // A missing extra displays as "any".
        int value = data.getIntExtra(SelectBooleanActivity.DATA_VALUE, SelectBooleanActivity.SELECT_DATA_ANY);
        // requestCode is not used. Each result yields a new BooleanParam, and mData is left
        // untouched until setData.
        return new BooleanParam(value);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.item_settings_two_line;
    }

    /**
     * Holds one int choice, compared against SelectBooleanActivity's SELECT_DATA_YES and
     * SELECT_DATA_NO constants.
     */
    public static class BooleanParam {
        public int mSelectValue;

        public BooleanParam(int select) {
            mSelectValue = select;
        }
    }
}
