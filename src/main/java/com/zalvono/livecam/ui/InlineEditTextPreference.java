package com.zalvono.livecam.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.zalvono.livecam.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Preference row with an EditText under its title, edited in place. Every edit goes to the change
 * listener as a String and, when accepted, becomes the text. The EditText takes the preference's
 * android:inputType (e.g. a password). The text is not persisted; callers set it.
 */
public class InlineEditTextPreference extends Preference {

    private final int mInputType;
    private String mText = "";
    private CharSequence mHint;
    private int mMaxLen = 0;
    private Pattern mInvalidText;
    private EditText mEditText;

    private final TextWatcher mWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            if (!text.equals(mText) && callChangeListener(text)) {
                mText = text;
            }
        }
    };

    public InlineEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.inline_edit_text_preference);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.inputType});
        mInputType = a.getInt(0, InputType.TYPE_CLASS_TEXT);
        a.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (mEditText != null) {
            mEditText.removeTextChangedListener(mWatcher);
        }
        mEditText = (EditText) holder.findViewById(R.id.inline_edit_text);
        mEditText.setInputType(mInputType);
        mEditText.setHint(mHint);
        List<InputFilter> filters = new ArrayList<>();
        if (mMaxLen > 0) {
            filters.add(new InputFilter.LengthFilter(mMaxLen));
        }
        if (mInvalidText != null) {
            // Typed or pasted text that matches the pattern is dropped.
            filters.add((source, start, end, dest, dstart, dend) ->
                    mInvalidText.matcher(source.subSequence(start, end)).matches() ? "" : null);
        }
        mEditText.setFilters(filters.toArray(new InputFilter[0]));
        mEditText.setText(mText);
        mEditText.addTextChangedListener(mWatcher);
    }

    public void setText(String text) {
        mText = text == null ? "" : text;
        notifyChanged();
    }

    public String getText() {
        return mText;
    }

    public void setHint(CharSequence hint) {
        mHint = hint;
        notifyChanged();
    }

    public void setMaxLen(int maxLen) {
        mMaxLen = maxLen;
        notifyChanged();
    }

    public void setInvalidTextFilterInRegex(String regex) {
        mInvalidText = Pattern.compile(regex);
        notifyChanged();
    }

    /**
     * The EditText of the row last bound, or null before the row is shown.
     */
    public EditText getEditText() {
        return mEditText;
    }
}
