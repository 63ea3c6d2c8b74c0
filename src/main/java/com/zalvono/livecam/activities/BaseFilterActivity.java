/*
 * Base for filter screens that edit a copy of a filter model of type T and report through the
 * activity result whether it was applied. onCreate builds the layout, wires the Cancel, Done and
 * Reset buttons, asks the subclass for the copy and then for its option views. onResume and Reset
 * refresh those views from the model. Done returns RESULT_OK only when exportModel succeeds, and
 * Cancel always returns RESULT_CANCELED.
 */
package com.zalvono.livecam.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public abstract class BaseFilterActivity<T> extends BaseActivity {

    public static final int REQ_FILTER_ACTIVITY = 6666;

    private LinearLayout mContainer = null;
    protected T mCloneFilterModel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_filter);

        addClickListener();
        findViewById(R.id.filter_scrollview).requestFocus();

        // If copying fails, the stack trace is printed and mCloneFilterModel stays null, yet
        // initOptions still runs, so subclasses must cope with a null model.
        try {
            mCloneFilterModel = initCloneModel();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        initOptions();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Options are refreshed on every resume, not only at creation, so they match the model
        // after returning from another screen.
        updateOptionsData();
    }

    public T getCloneFilterModel() {
        return this.mCloneFilterModel;
    }

    private void addClickListener() {
        findViewById(R.id.filter_button_cancle).setOnClickListener(view -> onCancelClick());
        findViewById(R.id.filter_button_done).setOnClickListener(view -> onDoneClick());
        findViewById(R.id.filter_button_reset).setOnClickListener(view -> onResetClick());
    }

    protected void onCancelClick() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void onDoneClick() {

        if (exportModel()) {
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    protected void onResetClick() {

        resetModel();
        // The model is reset first, so the refresh shows the reset values.
        updateOptionsData();
    }

    protected void addFilterOptions(View v) {

        // The container is looked up once, on the first call.
        if (mContainer == null) {
            mContainer = findViewById(R.id.filter_options_container);
        }

        // Inserts before the container's last child, so that child stays at the end. With only
        // that child present, the index is 0 and the new view goes ahead of it.
        mContainer.addView(v, mContainer.getChildCount() - 1);
    }

    protected void addFilterSpace() {
        View v = new View(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, SynoUtils.getDimension(R.dimen.common_settings_section_padding));
        v.setLayoutParams(params);
        v.setBackgroundColor(Color.TRANSPARENT);

        // Uses mContainer without looking it up, so addFilterOptions must have run at least once
        // before this.
        mContainer.addView(v, mContainer.getChildCount() - 1);
    }

    protected abstract T initCloneModel() throws CloneNotSupportedException;

    protected abstract void initOptions();

    protected abstract void updateOptionsData();

    protected abstract void resetModel();

    protected abstract boolean exportModel();
}
