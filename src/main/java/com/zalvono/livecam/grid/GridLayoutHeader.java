/*
 * Inflates the header layout into this frame as its child and keeps the text view with id
 * grid_layout_header_txt for subclasses to fill.
 */
package com.zalvono.livecam.grid;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalvono.livecam.R;

public class GridLayoutHeader extends FrameLayout {

    protected TextView mText;

    public GridLayoutHeader(@NonNull Context context) {
        super(context);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(getLayoutResId(), this, true);

        mText = findViewById(R.id.grid_layout_header_txt);
    }

    /**
     * Called from the constructor, so an override runs before the subclass's own fields are
     * initialized.
     */
    protected int getLayoutResId() {
        return R.layout.grid_layout_header;
    }
}
