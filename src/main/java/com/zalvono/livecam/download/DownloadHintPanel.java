/*
 * A bottom panel view whose text shows download progress as current of total; the controller sets
 * the count and animates the height of its content container.
 */
package com.zalvono.livecam.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalvono.livecam.R;
import com.zalvono.livecam.utils.SynoUtils;

public class DownloadHintPanel extends ConstraintLayout {

    private TextView mText = null;
    private LinearLayout mContentLayout = null;

    public DownloadHintPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mText = findViewById(R.id.download_text);
        mContentLayout = findViewById(R.id.download_hint_panel_container);
    }

    /**
     * Fills the progress string with both numbers as decimal text, for example 3 and 5.
     */
    public void setCount(int current, int total) {
        mText.setText(SynoUtils.formatSynoString(SynoUtils.getString(R.string.str_downloading_progress_desc), Integer.toString(current), Integer.toString(total)));
    }

    public LinearLayout getContentLayout() {
        return mContentLayout;
    }
}
