/*
 * Base for settings detail pages with a title bar and an up button. onCreateView inflates the
 * subclass layout, binds the annotated views, and shows the title from mTitle. Subclasses must set
 * that string resource id beforehand. The up button pops the fragment back stack.
 */
package com.zalvono.livecam.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.zalvono.livecam.R;

public abstract class DetailSettingsFragment extends Fragment {

    @BindView(R.id.title)
    TextView mTxtTitle;

    @BindView(R.id.btn_up)
    ImageButton mBtnUp;

    private Unbinder mUnbinder;
    /**
     * String resource id read in onCreateView; it must name a real string there or getString
     * throws.
     */
    protected int mTitle;

    @OnClick(R.id.btn_up)
    public void onBtnUp() {
        getFragmentManager().popBackStack();
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        View view = inflater.inflate(getLayout(), container, false);
        mUnbinder = ButterKnife.bind(this, view);

        // Must follow the bind call, which is what assigns mTxtTitle.
        mTxtTitle.setText(getString(mTitle));

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null if onCreateView never ran, so there is nothing to unbind.
        if (mUnbinder != null) {
            mUnbinder.unbind();
        }
    }

    @LayoutRes
    int getLayout() {
        return -1;
    }


}
