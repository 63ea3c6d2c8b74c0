/*
 * Abstract filter option row that inflates its subclass's layout into itself and tracks one value
 * of type T. A picker is started with the row's request code, and parse turns the result Intent
 * into a T. setData stores a value and refreshes the shown text through updateOptionValue.
 * isTheSameRequestCode lets a result's code be matched to this row.
 */
package com.zalvono.livecam.filter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

public abstract class FilterOptionBase<T> extends FrameLayout {

    public enum optionRequestCode {
        REQ_LOCK,
        REQ_UPLOAD,
        REQ_DATE_TIME,
        REQ_DATE_TIME_FROM,
        REQ_DATE_TIME_TO,
        REQ_KEYWORD,
        REQ_SOURCE,
        REQ_CAM_STATUS,
    }

    protected int mRequestCode;
    protected Activity mFilterActivity;
    /**
     * Null until setData runs; subclasses treat null as "not ready".
     */
    protected T mData = null;

    public FilterOptionBase(@NonNull Activity activity, optionRequestCode requestCode) {
        super(activity);
        mFilterActivity = activity;
        // The code is the enum's ordinal, so reordering optionRequestCode changes every code sent
        // to startActivityForResult.
        mRequestCode = requestCode.ordinal();

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(getLayoutId(), this, true);

        // This runs inside the base constructor, before any subclass constructor body. Listeners
        // must not need subclass fields at this moment, though they may read them later at click
        // time.
        addClickListener();
    }

    protected abstract void addClickListener();

    protected abstract void updateOptionValue();

    public abstract T parse(Intent data, int requestCode);

    public boolean isTheSameRequestCode(int requestCode) {
        return mRequestCode == requestCode;
    }

    @LayoutRes
    protected abstract int getLayoutId();

    public void setData(T data) {
        mData = data;
        updateOptionValue();
    }
}
