/*
 * Lets the user pick one of three filter values (any, yes or no) and hands the choice back to the
 * caller. The starting value comes from the DATA_VALUE extra, defaulting to any, and is shown as a
 * switch for "any" plus two mutually exclusive checked rows for yes and no, which are hidden while
 * the switch is on. Every finish, whatever triggers it, returns the current selection with
 * RESULT_OK under the same key.
 */
package com.zalvono.livecam.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.livecam.R;

public class SelectBooleanActivity extends ToolbarActivity {

    public static String TITLE = "title";
    public static String DATA_VALUE = "data_value";
    /**
     * Request code for callers that start this screen for a result.
     */
    public static final int REQUEST_SELECT_BOOLEAN = 10;

    /**
     * Codes carried in DATA_VALUE both ways; an unknown code such as 5 shows the switch off with
     * no row checked, and comes back as 2 unless yes is tapped.
     */
    public static final int SELECT_DATA_ANY = 0;
    public static final int SELECT_DATA_YES = 1;
    public static final int SELECT_DATA_NO = 2;

    @BindView(R.id.switch_any)
    protected Switch mSwitchAny;

    @BindView(R.id.checktext_yes)
    protected CheckedTextView mCheckYes;

    @BindView(R.id.checktext_no)
    protected CheckedTextView mCheckNo;

    @BindView(R.id.layout_any)
    protected ConstraintLayout mLayoutAny;

    private String mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getIntent().getStringExtra(TITLE);
        int originValue = getIntent().getIntExtra(DATA_VALUE, SELECT_DATA_ANY);

        initView();
        setElementListener();
        applyData2UI(originValue);
        // Row visibility has to follow the applied value, so it runs after applyData2UI.
        updateOptionLayout();
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The result is set before super.finish so it reaches the caller; it is always RESULT_OK,
        // so a back press and a confirmation look the same.
        intent.putExtra(DATA_VALUE, getSelectDataFromUI());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void initView() {
        setContentView(R.layout.activity_simple_back_key);
        setToolBar(R.id.toolbar);
        setDisplayHomeAsUpEnabled(true);
        setTitle(mTitle);

        FrameLayout container = findViewById(R.id.container);
        // The options are inflated into the back-key template's container, so ButterKnife binds
        // against that inflated view rather than the activity.
        ScrollView view = (ScrollView) LayoutInflater.from(this).inflate(R.layout.activity_select_boolean, null);
        container.addView(view);

        ButterKnife.bind(this, view);
    }

    private void setElementListener() {
        // Toggling the switch, either directly or through its row, re-runs updateOptionLayout to
        // hide or show the yes and no rows.
        mSwitchAny.setOnCheckedChangeListener((compoundButton, b) -> updateOptionLayout());
        mLayoutAny.setOnClickListener(v -> mSwitchAny.setChecked(!mSwitchAny.isChecked()));
        // Yes and no act as a radio pair: tapping one checks it and unchecks the other.
        mCheckYes.setOnClickListener(v -> {
            mCheckYes.setChecked(true);
            mCheckNo.setChecked(false);
        });
        mCheckNo.setOnClickListener(v -> {
            mCheckNo.setChecked(true);
            mCheckYes.setChecked(false);
        });
    }

    private void updateOptionLayout() {
        boolean isAny = mSwitchAny.isChecked();
        mCheckYes.setVisibility(isAny ? View.GONE : View.VISIBLE);
        mCheckNo.setVisibility(isAny ? View.GONE : View.VISIBLE);
    }

    private void applyData2UI(int data) {
        mSwitchAny.setChecked(data == SELECT_DATA_ANY);
        // In "any" mode yes is pre-checked, so turning the switch off starts from a yes selection.
        mCheckYes.setChecked(data == SELECT_DATA_YES || data == SELECT_DATA_ANY);
        mCheckNo.setChecked(data == SELECT_DATA_NO);
    }

    private int getSelectDataFromUI() {
        // Switch on returns 0 whatever the rows show; switch off returns 1 if yes is checked, else
        // 2, even when neither row is checked.
        return !mSwitchAny.isChecked()
                ? (mCheckYes.isChecked() ? SELECT_DATA_YES : SELECT_DATA_NO)
                : SELECT_DATA_ANY;
    }
}
