/*
 * A settings row that inflates a layout holding a title and a value text view into itself and
 * binds both. The two- and three-argument constructors also read a title from the XML attributes.
 * Callers then set and read the value as text, or read it as an integer for numeric settings.
 */
package com.zalvono.livecam.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;

/**
 *
 * It combines mTitle and mValue.
 * If you want to set some specific value by customized dialog, you also need to call setValue(String value)
 *
 */
public class BasicSettingsView extends ConstraintLayout {

    @BindView(R.id.title)
    TextView mTitle;
    @BindView(R.id.value)
    TextView mValue;

    public BasicSettingsView(Context context) {
        super(context);
        initView(context);
    }

    public BasicSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        parseAttr(context, attrs);
    }

    public BasicSettingsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
        parseAttr(context, attrs);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setValue(String value) {
        mValue.setText(value);
    }

    public String getValue() {
        return mValue.getText().toString();
    }

    /**
     * For items that have integer value.
     */
    public int getValueAsInt() {
        // Throws NumberFormatException when the shown text is not a plain decimal integer, for
        // example "5 min".
        return Integer.parseInt(mValue.getText().toString());
    }

    private void parseAttr(Context context, AttributeSet attrs) {
        // Runs after initView because setTitle writes into mTitle, which is bound only once the
        // layout is inflated; index 0 below is the first attribute of the BasicSettingsView
        // styleable.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.BasicSettingsView, 0, 0);
        try {
            String title = typedArray.getString(0);
            setTitle(title);
        } finally {
            // Recycled in finally, so the typed array is released even if setTitle throws.
            typedArray.recycle();
        }
    }

    private void initView(Context context) {
        // Inflating with this as the parent attaches the children here, so ButterKnife.bind can
        // find R.id.title and R.id.value inside this view.
        LayoutInflater.from(context).inflate(R.layout.item_general_setting, this);
        ButterKnife.bind(this);
    }
}
