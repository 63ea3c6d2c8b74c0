/*
 * Base for main-page fragments that supply a title from a string resource and an optional options
 * menu. On resume and on configuration change it casts its host to MainActivity and calls back
 * into it, so it must be hosted by a MainActivity. Attaching resets the download controller's
 * current type to NONE.
 */
package com.zalvono.livecam.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.utils.SynoUtils;

public abstract class BaseFragment extends Fragment implements MainActivity.OnSwitchPage {

    private int mTitleId;

    public BaseFragment(@StringRes int titleId) {
        mTitleId = titleId;
        // Every subclass has an options menu enabled, but onCreateOptionsMenu inflates only when
        // GetOptionsMenuLayoutId returns a non-zero id.
        setHasOptionsMenu(true);
    }

    /**
     * 0 means "no menu"; subclasses override this to return a menu resource.
     */
    protected int GetOptionsMenuLayoutId() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).updateFragmentBehavior(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((MainActivity) getActivity()).updateAndroidStatusBar(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DownloadController.getInstance().setCurType(DownloadController.DownLoadType.NONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (GetOptionsMenuLayoutId() != 0) {
            inflater.inflate(GetOptionsMenuLayoutId(), menu);
        }
    }

    @Override
    public String getTitleName() {
        // The title is resolved each time it is asked for, from the id given to the constructor.
        return SynoUtils.getString(mTitleId);
    }
}
