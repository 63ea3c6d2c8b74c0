/*
 * Runs the app's main screen: a bottom bar with four tabs, each shown as one cached fragment in a
 * single container, plus a toolbar and a camera status bar. onCreate binds the views, starts the
 * camera service, shows the camera tab, registers with the download controller and either logs in
 * or goes straight to web sockets. onDestroy undoes this work. Fragments reach the activity
 * through the static instance and report their page through updateFragmentBehavior, which sets the
 * status bar, toolbar, bottom menu and orientation for that page. While the activity is resumed, a
 * main-thread handler rotates the edge file every 30 minutes. Failed logins retry on a second
 * handler until a wrong password is reported or the activity is destroyed.
 */
package com.zalvono.livecam.activities;

import android.accounts.NetworkErrorException;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalvono.lib.util.SynoURL;
import com.zalvono.livecam.R;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.edge.EdgeManager;
import com.zalvono.livecam.exceptions.ErrorCodeException;
import com.zalvono.livecam.fragment.CameraFragment;
import com.zalvono.livecam.fragment.MoreFragment;
import com.zalvono.livecam.misc.Common;
import com.zalvono.livecam.models.CameraServiceManager;
import com.zalvono.livecam.models.FirebaseManager;
import com.zalvono.livecam.models.LoginManager;
import com.zalvono.livecam.recording.RecordingFragment;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.snapshot.SnapshotFragment;
import com.zalvono.livecam.statusbar.CameraStatusBar;
import com.zalvono.livecam.statusbar.StatusBarController;
import com.zalvono.livecam.tasks.SrvCamGetInfoTask;
import com.zalvono.livecam.tasks.SrvCamSaveTask;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.PermUtils;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.view.MainBottomBar;
import com.zalvono.livecam.view.MainToolbar;
import com.zalvono.svslib.core.define.SVSDefine;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.util.SVSUtils;
import com.zalvono.svslib.core.vos.cam.SVSCamGetInfoVo;
import com.zalvono.sylib.history.HistoryRecord;

import java.io.IOException;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();
    // region Static
    private static MainActivity mInstance;
    // endregion

    // region Const
    private static final int CAMERA_PERMISSIONS_REQUEST_CODE = 100;
    // endregion
    // region Interface

    public interface OnSwitchPage {
        /**
         * Used as the toolbar title, but updateToolBar reads it only when isCameraPage is false.
         */
        String getTitleName();

        /**
         * A page that returns true gets an overlaid transparent status bar, a hidden toolbar, a
         * translucent bottom menu over the content, and orientation handled by CameraFragment.
         */
        default boolean isCameraPage() {
            return false;
        }

    }
    // endregion

    // region Member Variable


    private View mTabCamera;
    private View mTabRecording;
    private View mTabSnapshot;
    private View mTabMore;

    /**
     * Holds one fragment per tab view, created on first selection by getFragmentByTab. Switching
     * back to a tab reuses the same instance.
     */
    private ArrayMap<View, Fragment> mTabSelectMap = new ArrayMap<>();
    /**
     * The tab last passed through selectFragment; it stays null until onCreate selects the camera
     * tab.
     */
    private View mSelectedTab;

    /**
     * Created lazily in autoRotateEdgeFile, so stopAutoRotateEdgeFile depends on onResume having
     * run first.
     */
    private Handler mAutoRotateEdgeFileHandler;
    /**
     * Carries only pending login retries, so onDestroy can clear them without touching other
     * posted work.
     */
    private final Handler mLoginRetryHandler = new Handler(Looper.getMainLooper());
    private StatusBarController mStatusBarController = StatusBarController.INSTANCE;

    // region UI
    @BindView(R.id.panel_toolbar)
    MainToolbar mMainToolbar;
    @BindView(R.id.panel_bottom_bar)
    MainBottomBar mBottomBar;
    @BindView(R.id.panel_status_bar)
    CameraStatusBar mStatusBar;
    // endregion
    //endregion

    public static MainActivity getInstance() {
        // Returns null before onCreate and after onDestroy, so callers must check the result.
        return mInstance;
    }
    // region Override
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Binding must come after setContentView and before acquireTabItem, because the tabs are
        // read from mBottomBar, which is set here.
        ButterKnife.bind(this);
        acquireTabItem();
        mInstance = this;
        CameraServiceManager.getInstance().startService();
        initUiBehavior();
        initClickEvent();
        initStatusBarManager();
        updateBottomBarLayout(getResources().getConfiguration());

        // Shows the camera page first; later tab changes go through the click listeners set in
        // initClickEvent.
        selectFragment(mTabCamera);

        EdgeManager.getInstance().checkToStopIncorrectEdge();

        initDownloadController();

        checkToLogin();

        mStatusBarController.init();
    }

    @Override
    protected void onDestroy() {
        releaseDownloadController();
        CameraServiceManager.getInstance().stopService();
        PrefUtils.setPowerSavingEnabled(false);
        releaseStatusBarManager();
        // Drops any queued login retry so none runs after the activity is gone.
        mLoginRetryHandler.removeCallbacksAndMessages(null);
        // Cleared before super.onDestroy so getInstance no longer hands out this activity.
        mInstance = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume starts the rotation loop and onPause removes it, so only one loop runs at a
        // time.
        autoRotateEdgeFile();
        // Asks again on every resume while the permission is missing; a grant triggers
        // reloadCameraFragment.
        requestCameraPermission();

        // On API 30 and above, recording follows the foreground state, and it resumes only when
        // the camera permission (and audio permission, if audio is enabled) is held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (PermUtils.hasCamPermission(this, PrefUtils.isAudioEnabled())) {
                CameraServiceManager.getInstance().execute(CameraService::resumeRecording);
            }
        }
    }

    @Override
    protected void onPause() {
        stopAutoRotateEdgeFile();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CameraServiceManager.getInstance().execute(CameraService::pauseRecording);
        }
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateBottomBarLayout(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back never pops pages here; it goes to an exit confirmation instead.
        SynoUtils.exitWithComfirm(this);
    }
    // endregion

    // region Public Method
    public void onEnterCameraPage() {
        mStatusBarController.setInCameraPage(true);
    }

    public void onLeaveCameraPage() {
        mStatusBarController.setInCameraPage(false);
    }

    public void onEnterPowerSaving() {
        mStatusBarController.setForceHideStatusBar(true);
        // Tabs are made unclickable as well as hidden, so the page cannot be switched while power
        // saving is on.
        setBottomMenuClickable(false);
        mBottomBar.setVisibility(View.GONE);
    }

    public void onLeavePowerSaving() {
        mStatusBarController.setForceHideStatusBar(false);
        setBottomMenuClickable(true);
        mBottomBar.setVisibility(View.VISIBLE);
    }

    public void onEnterSelectionMode() {
        mMainToolbar.enterSelectionMode();
        mBottomBar.showSelectionMenu();
        // The status bar is force-hidden for the whole of selection mode and released in
        // onLeaveSelectionMode.
        mStatusBarController.setForceHideStatusBar(true);
    }

    public void onLeaveSelectionMode() {
        mMainToolbar.leaveSelectionMode();
        mBottomBar.showMainMenu();
        setSupportActionBar(mMainToolbar.getMainToolbar());
        mStatusBarController.setForceHideStatusBar(false);
    }

    /**
     * Called by a page with itself. It updates the status bar, then the toolbar, the bottom menu
     * and finally the orientation.
     */
    public void updateFragmentBehavior(@NonNull OnSwitchPage onSwitchPage) {
        updateAndroidStatusBar(onSwitchPage);
        updateToolBar(onSwitchPage);
        updateBottomMenu(onSwitchPage);
        updateOrientation(onSwitchPage);
    }

    public int getBottomMenuHeight() {
        // View height, so it is 0 until the bottom bar has been laid out.
        return mBottomBar.getHeight();
    }
    // endregion

    // region Private Method
    private void acquireTabItem() {
        mTabCamera = mBottomBar.getTabCamera();
        mTabRecording = mBottomBar.getTabRecording();
        mTabSnapshot = mBottomBar.getTabSnapshot();
        mTabMore = mBottomBar.getTabMore();
    }

    // region Init
    private void initUiBehavior() {
        // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to enable status bar color adjustable
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // clear translucent status bar
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Lets content draw under the system bars; updateAndroidStatusBar then chooses per page
        // whether it does.
        ViewGroup view = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        view.setFitsSystemWindows(false);
    }

    private void initClickEvent() {
        // Each listener passes the clicked view itself, which then serves as the key into
        // mTabSelectMap.
        mTabCamera.setOnClickListener(v -> selectFragment(v));
        mTabRecording.setOnClickListener(v -> selectFragment(v));
        mTabSnapshot.setOnClickListener(v -> selectFragment(v));
        mTabMore.setOnClickListener(v -> selectFragment(v));
    }

    private void updateBottomBarLayout(Configuration newConfig) {
        // Any orientation other than landscape or portrait leaves the current bottom bar layout
        // unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mBottomBar.layoutLandscape();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mBottomBar.layoutPortrait();
        }
    }

    private void initStatusBarManager() {
        StatusBarController.INSTANCE.setStatusBar(mStatusBar);
    }
    // endregion

    // region Fragment Behavior
    private void selectFragment(View clickedTab) {
        // Clicking the tab that is already selected does nothing, so its fragment is not replaced
        // again.
        if (clickedTab.isSelected()) return;

        mSelectedTab = clickedTab;
        updateBottomMenuItem();
        replaceFragment(getFragmentByTab(mSelectedTab));
    }

    private void updateBottomMenuItem() {
        // Exactly one of the four tabs ends up selected, matched by identity against mSelectedTab.
        mTabCamera.setSelected(mTabCamera == mSelectedTab);
        mTabRecording.setSelected(mTabRecording == mSelectedTab);
        mTabSnapshot.setSelected(mTabSnapshot == mSelectedTab);
        mTabMore.setSelected(mTabMore == mSelectedTab);
    }

    private Fragment getFragmentByTab(View tab) {
        // Returns the cached fragment if there is one. A view that is not one of the four tabs
        // gets a cached null, which replaceFragment then ignores.
        Fragment fragment = mTabSelectMap.get(tab);
        if (fragment != null) return fragment;

        if (tab == mTabCamera) {
            fragment = new CameraFragment();
        } else if (tab == mTabRecording) {
            fragment = new RecordingFragment();
        } else if (tab == mTabSnapshot) {
            fragment = new SnapshotFragment();
        } else if (tab == mTabMore) {
            fragment = new MoreFragment();
        }
        mTabSelectMap.put(tab, fragment);
        return fragment;
    }

    private void replaceFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        // Skips null fragments and fragments that are already added, so re-showing the current
        // page starts no transaction.
        if (fragment != null && fm != null && true != fragment.isAdded()) {
            fm.beginTransaction()
                    .replace(R.id.container, fragment, fragment.getClass().getSimpleName())
                    .setTransition(FragmentTransaction.TRANSIT_NONE)
                    .commit();
        }
    }

    private void setBottomMenuClickable(boolean enable) {
        mTabCamera.setClickable(enable);
        mTabRecording.setClickable(enable);
        mTabSnapshot.setClickable(enable);
        mTabMore.setClickable(enable);
    }
    // endregion

    // region Update UI Behavior
    public void updateAndroidStatusBar(@NonNull OnSwitchPage onSwitchPage) {
        // Reads the system-wide configuration, not the activity's. A landscape phone goes full
        // screen and returns early, skipping the inset request at the end.
        boolean isLandscape = Resources.getSystem().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape && !SynoUtils.isTablet()) {
            // full screen
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            return;
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Camera pages clear the status bar color to transparent and lay the content out
            // beneath the bar; other pages show the toolbar color and keep the content below it.
            if (onSwitchPage.isCameraPage()) {
                // let status bar overlay camera picture
                getWindow().setStatusBarColor(0);
                // let contents fill under the status bar
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            } else {
                // show a bar on the status bar
                getWindow().setStatusBarColor(SynoUtils.getColor(R.color.tool_bar_bg));
                // let contents stand under the status bar
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        // Re-dispatches window insets so the views adjust to the flags just changed.
        getWindow().getDecorView().requestApplyInsets();
    }

    private void updateToolBar(@NonNull OnSwitchPage onSwitchPage) {
        if (onSwitchPage.isCameraPage()) {
            mMainToolbar.setVisibility(View.GONE);
        } else {
            Toolbar toolbar = mMainToolbar.getMainToolbar();
            mMainToolbar.setVisibility(View.VISIBLE);
            // The toolbar is made the action bar again each time a non-camera page is shown,
            // before its title is set.
            setSupportActionBar(toolbar);
            toolbar.setTitle(onSwitchPage.getTitleName());
        }
    }

    private void updateBottomMenu(@NonNull OnSwitchPage onSwitchPage) {
        ConstraintLayout layout = findViewById(R.id.main_window);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(layout);
        // On camera pages the container reaches the parent's bottom beneath a menu at alpha 178 of
        // 255 (about 70% opaque). Other pages end the container at the bottom bar's top, and the
        // menu is fully opaque.
        if (onSwitchPage.isCameraPage()) {
            // The cast holds because getFragmentByTab always creates a CameraFragment for
            // mTabCamera.
            mStatusBar.setBarHeightMonitor((CameraFragment) getFragmentByTab(mTabCamera));
            mBottomBar.getMainMenu().getBackground().setAlpha(178);
            constraintSet.connect(R.id.container_wrapper, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        } else {
            mStatusBar.setBarHeightMonitor(null);
            mBottomBar.getMainMenu().getBackground().setAlpha(255);
            constraintSet.connect(R.id.container_wrapper, ConstraintSet.BOTTOM, R.id.panel_bottom_bar, ConstraintSet.TOP);
        }
        constraintSet.applyTo(layout);
    }

    private void updateOrientation(@NonNull OnSwitchPage onSwitchPage) {
        // CameraFragment sets its own orientation; other pages release it with
        // SCREEN_ORIENTATION_UNSPECIFIED.
        if (onSwitchPage.isCameraPage()) {
            ((CameraFragment) getFragmentByTab(mTabCamera)).updateOrientation();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }
    // endregion

    // region Init && Release Manager
    private void initDownloadController() {
        // Paired with popActivity and release in onDestroy.
        DownloadController.getInstance().pushActivity(this);
        DownloadController.getInstance().setDownloadHintPanel(findViewById(R.id.download_hint_panel));
    }

    private void releaseStatusBarManager() {
        mStatusBarController.quit();
    }

    private void releaseDownloadController() {
        DownloadController.getInstance().popActivity();
        DownloadController.release();
    }
    // endregion

    // region Edge
    private void autoRotateEdgeFile() {
        if (mAutoRotateEdgeFileHandler == null)
            mAutoRotateEdgeFileHandler = new Handler(getMainLooper());

        // Rotates at once, then the runnable reposts itself every 30 * 60 * 1000 = 1,800,000 ms,
        // i.e. 30 minutes.
        mAutoRotateEdgeFileHandler.post(new Runnable() {
            @Override
            public void run() {
                EdgeManager.getInstance().rotateEdgeFile();
                mAutoRotateEdgeFileHandler.postDelayed(this, 30 * 60 * 1000);
            }
        });
    }

    private void stopAutoRotateEdgeFile() {
        // Removes every callback on this handler, which stops the self-reposting loop.
        mAutoRotateEdgeFileHandler.removeCallbacksAndMessages(null);
    }
    // endregion

    // region Login
    private void checkToLogin() {
        // Only an intent carrying the login action triggers a login. Any other launch starts web
        // sockets and checks viewer privilege using the current LoginModel state.
        if (LoginActivity.LOGIN_AT_MAINACTIVITY.equals(getIntent().getAction())) {
            login(true);
        } else {
            CameraServiceManager.getInstance().startWebSockets();
            checkViewerPriv();
        }
    }

    private void login(boolean showErrMsg) {
        LoginModel loginModel = LoginModel.INSTANCE;
        // The default ports serve an address that may lack a port.
        SynoURL synoURL = SynoURL.composeValidURL(loginModel.getAddress(), loginModel.isHttps(), NetworkUtils.DEFAULT_HTTP_PORT, NetworkUtils.DEFAULT_HTTPS_PORT);
        HistoryRecord record = new HistoryRecord(synoURL.getOriginalHost(), loginModel.getAccount(), "", synoURL.getPort(),
                loginModel.getPasswd(), loginModel.isHttps());

        // The first call shows errors according to its argument; retries pass false, so repeated
        // failures stay quiet.
        LoginManager.getInstance().doLogin(this, record, false, true, showErrMsg, false, SynoUtils.getString(R.string.loading), false, false,
                exception -> {
                    if (exception != null) {
                        // Invalid credentials set the wrong-password status and return without
                        // scheduling a retry.
                        if (exception instanceof ErrorCodeException && ((ErrorCodeException) exception).getErrInfo() == Common.ErrInfo.WEBAPI_AUTH_ERR_INVALID) {
                            mStatusBarController.setStatusType(StatusBarController.StatusType.WRONG_PASSWORD);
                            return;
                        } else if (exception instanceof NetworkErrorException || exception instanceof IOException) {
                            mStatusBarController.setStatusType(StatusBarController.StatusType.DISCONNECT);
                        }
                        // Also stops retrying if the status was already set to wrong password
                        // earlier, or once this activity is destroyed.
                        if (mStatusBarController.getStatusType() != StatusBarController.StatusType.WRONG_PASSWORD && !isDestroyed())
                            mLoginRetryHandler.postDelayed(() -> login(false), Common.RECONNECT_MS);
                    } else {
                        // The flag is cleared before the update runs, so the capability update is
                        // sent at most once per set flag.
                        if (PrefUtils.getNeedUpdateCamCap()) {
                            PrefUtils.setNeedUpdateCamCap(false);
                            updateCameraCap();
                        }
                        checkViewerPriv();
                        CameraServiceManager.getInstance().startWebSockets();
                        FirebaseManager.INSTANCE.sendLoginType();
                    }
                });
    }

    private void updateCameraCap() {
        SrvCamSaveTask updateCapTask = SrvCamSaveTask.getUpdateCapTask();
        // Failures of the capability update are only printed; login success is not affected.
        updateCapTask.setOnExceptionListener(Throwable::printStackTrace);
        updateCapTask.execute();
    }

    private void checkViewerPriv() {
        // Only viewer accounts are checked; the playback setting for other accounts is left as it
        // is.
        if (LoginModel.INSTANCE.getUserPriv() == SVSDefine.PrivAuth.PRIV_AUTH_VIEWER.getValue()) {
            SrvCamGetInfoTask task = new SrvCamGetInfoTask();
            task.setOnCompleteListener((vo) -> {
                // An empty camera list disallows playback. A list with no camera matching the
                // stored id leaves the setting unchanged.
                if (vo.getData().getCameras().length != 0) {
                    for (SVSCamGetInfoVo.SVSCamInfosVo.SVSCamInfoVo cam : vo.getData().getCameras()) {
                        if (cam.getId() == PrefUtils.getCamId()) {
                            // The privilege is a bit mask. For example, a camera whose mask
                            // includes the playback bit gives a nonzero AND, so playback is
                            // allowed.
                            boolean allowPlayback = (cam.getPrivilege() & SVSDefine.CamPrivType.CAM_PRIV_PLAYBACK.getValue()) > 0;
                            LoginModel.INSTANCE.setAllowPlayback(allowPlayback);
                        }
                    }
                } else {
                    LoginModel.INSTANCE.setAllowPlayback(false);
                }
            });
            task.execute();
        }
    }

    private void requestCameraPermission() {
        if (!PermUtils.hasCamPermission(this, PrefUtils.isAudioEnabled())) {
            PermUtils.requestCamPermission(this, CAMERA_PERMISSIONS_REQUEST_CODE, PrefUtils.isAudioEnabled());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The camera page is reloaded only when every requested permission was granted.
        if (requestCode == CAMERA_PERMISSIONS_REQUEST_CODE && SVSUtils.INSTANCE.isAllPermissionGranted(grantResults)) {
            reloadCameraFragment();
        }
    }

    private void reloadCameraFragment() {
        Fragment fragment = mTabSelectMap.get(mSelectedTab);
        if (fragment instanceof CameraFragment) {
            // Detaching and reattaching rebuilds the camera fragment's view now that permission is
            // held. This happens only when the selected tab currently shows a CameraFragment.
            getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
        }
    }
    // endregion
    // endregion

}
