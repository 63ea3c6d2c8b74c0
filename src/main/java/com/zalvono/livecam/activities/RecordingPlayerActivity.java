/*
 * Full-screen player for one recording, chosen by an index passed in the launching intent. The
 * index is looked up in the recording list model, the recording is handed to the timeline
 * controller, and it is played in the SynoPlayer view. The player's status callbacks drive the
 * play/pause icon, the keep-screen-on flag and the buffered last frame, and at end of file they
 * move the timeline on to the next video. The timeline controller also reports the videos to play
 * through a player listener, which starts the first one or shows the error panel. Call order
 * matters: onResume builds the player only while mModel is null and otherwise replays from the
 * position saved in onPause, and onDestroy clears the player and removes both connection
 * listeners.
 */
package com.zalvono.livecam.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.neovisionaries.ws.client.WebSocketState;
import com.zalvono.DScam.SynoPlayerLib.SynoPlayer;
import com.zalvono.livecam.R;
import com.zalvono.livecam.models.EdgeRecModel;
import com.zalvono.livecam.recording.RecordingListViewController;
import com.zalvono.livecam.services.CameraService;
import com.zalvono.livecam.synoplayer.SVSPlayerBaseConfig;
import com.zalvono.livecam.synoplayer.SVSRecConfig;
import com.zalvono.livecam.tasks.SrvSnapshotSaveTask;
import com.zalvono.livecam.timeline.TimelineController;
import com.zalvono.livecam.utils.PrefUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.livecam.view.SnapshotPreviewView;
import com.zalvono.livecam.websockets.CommuWebsocket;
import com.zalvono.svslib.core.model.LoginModel;
import com.zalvono.svslib.core.model.RecModel;
import com.zalvono.svslib.ui.TimelineView;

import java.util.Date;

import kotlin.Unit;

public class RecordingPlayerActivity extends BaseActivity {

    private static final String TAG = "RecordingPlayerActivity";

    /**
     * Volume set on the player every time it reports PLAY, so each resume or replay returns to
     * this level.
     */
    private static final int DEFAULT_AUDIO_VOLUME = 50;

    /**
     * Intent extra key holding the index passed to the recording list model's get; playIntent
     * reads it with a default of 0, so a missing extra selects index 0.
     */
    public static String RECORD_ID = "RECORD_ID";

    /**
     * Every view field below is filled by ButterKnife.bind in onCreate and must not be touched
     * before that call.
     */
    @BindView(R.id.synoplayer)          SynoPlayer          mSynoPlayer;
    @BindView(R.id.timeline)            TimelineView        mTimelineView;

    /**
     * Root layout: its size is watched after rotation, a tap on it toggles the overlay, and it is
     * the parent for the snapshot animation.
     */
    @BindView(R.id.rec_container)       ConstraintLayout    mContainer;
    /**
     * Button overlay whose visibility and alpha together form the shown/hidden state that
     * showHideOSD reads.
     */
    @BindView(R.id.rec_osd)             View                mOSD;
    @BindView(R.id.rec_osd_back)        View                mOSDBack;
    @BindView(R.id.rec_osd_snapshot)    View                mOSDSnapshot;
    @BindView(R.id.rec_osd_snapshot_img) ImageView          mOSDSnapshotImg;
    @BindView(R.id.rec_osd_timeline)    View                mOSDTimeline;
    @BindView(R.id.rec_osd_timeline_img) ImageView           mOSDTimelineImg;
    @BindView(R.id.rec_osd_playpause)   View                mOSDPlayPause;
    @BindView(R.id.rec_osd_playpause_img) ImageView          mOSDPlayPauseImg;
    @BindView(R.id.snapshot_preview)     SnapshotPreviewView mSnapshotPreview;
    /**
     * Shown when the timeline reports no videos, hidden again when it reports some.
     */
    @BindView(R.id.error_message)       ConstraintLayout mErrorMessageContainer;

    /**
     * Recording being played; it stays null when playIntent finds no intent, extras or model, and
     * onResume treats null as the signal to build the player rather than replay.
     */
    private RecModel mModel;

    private TimelineController mTimelineController;

    /**
     * Play position in ms saved by onPause and replayed from by onResume; on first setup it is
     * still 0 when handed to prepareRecMode.
     */
    private int     mSeekTimeMS = 0;
    /**
     * Frame grabbed when playback completes (EOF). takeSnapshot uses it while the status is STOP,
     * and it is cleared once playing resumes (PLAY).
     */
    private Bitmap  mLastScreen = null;

    /**
     * Set by onConfigurationChanged and cleared by the layout listener once the container has its
     * new size, so adjustSize runs once per rotation instead of on every layout pass.
     */
    private boolean mOrientationed = false;
    /**
     * Container size captured just before a configuration change, which the layout listener
     * compares against later sizes.
     */
    private int     mPrevWidth  = 0;
    private int     mPrevHeight = 0;

    /**
     * Runs the delayed overlay fade-out; it is created on the thread that builds the activity.
     */
    private Handler mOSDFadeoutHandler = new Handler();

    /**
     * Snapshot button follows the shared websocket: enabled only while it is OPEN and, through
     * setSnapshotViewEnabled, only if the login allows recording snapshots.
     */
    private final CommuWebsocket.ConnectionChangeListener mConnectionListener =
            state -> setSnapshotViewEnabled(state == WebSocketState.OPEN);

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recording_player);
        hideAndroidStatusBar();

        // Must follow setContentView because binding looks views up in the inflated layout, and
        // must precede the controller built from mTimelineView.
        ButterKnife.bind(this);

        mTimelineController = new TimelineController(mTimelineView);
        mTimelineController.addConnectionListener();
        mTimelineController.setFullscreen(true);

        bindButton();
        // Seeds the button from the current connection state before the listener starts reporting
        // changes.
        setSnapshotViewEnabled(CommuWebsocket.getInstance().isConnected());
        CommuWebsocket.getInstance().addConnectionChangeListener(mConnectionListener);

        // Acts only after a configuration change, and only when both width and height differ from
        // the saved size, e.g. 1080x1920 becoming 1920x1080; it then stores the new size and makes
        // the player fit it.
        mContainer.addOnLayoutChangeListener((View v,
                                             int left,
                                             int top,
                                             int right,
                                             int bottom,
                                             int oldLeft,
                                             int oldTop,
                                             int oldRight,
                                             int oldBottom)
                                           -> {
                            if (mOrientationed) {
                                if (mContainer.getWidth() != mPrevWidth
                                    && mContainer.getHeight() != mPrevHeight) {
                                    // size update finished
                                    mOrientationed = false;
                                    mPrevWidth  = mContainer.getWidth();
                                    mPrevHeight = mContainer.getHeight();

                                    mSynoPlayer.adjustSize();
                                }
                            }
                             });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Size is recorded before super handles the change so the layout listener can tell when
        // the container has actually resized.
        mPrevWidth  = mContainer.getWidth();
        mPrevHeight = mContainer.getHeight();

        super.onConfigurationChanged(newConfig);
        mOrientationed = true;

        mSnapshotPreview.setVisibility(View.GONE);
        mTimelineController.updateShowState();
    }

    @Override
    protected void onResume() {
        hideAndroidStatusBar();

        mTimelineController.updateShowState();
        setTimelineButton(PrefUtils.isTimelineEnabled());

        super.onResume();

        // First resume reads the intent and starts playback; later resumes replay the same
        // recording from mSeekTimeMS.
        if (mModel == null) {
            initPlayer();
        } else {
            mSynoPlayer.replay(mSeekTimeMS);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Position is saved before stopping so the next onResume can resume there.
        mSeekTimeMS = (int) mSynoPlayer.getPlayTimeMs();
        mSynoPlayer.stop();
    }

    @Override
    protected void onDestroy() {
        // Player and timer are torn down before the background thread stops, then both listeners
        // are removed so the shared websocket no longer calls into this activity.
        resetPlayer();
        mSynoPlayer.stopBGThread();

        mTimelineController.removeConnectionListener();
        CommuWebsocket.getInstance().removeConnectionChangeListener(mConnectionListener);

        super.onDestroy();
    }

    private void setSnapshotViewEnabled(boolean enable) {
        // The permission check means a connected websocket alone cannot enable snapshots.
        enable = enable && LoginModel.INSTANCE.getAllowRecSnapshot();
        mOSDSnapshot.setEnabled(enable);
        mOSDSnapshotImg.setEnabled(enable);
    }

    private void bindButton() {
        if (!LoginModel.INSTANCE.getAllowRecSnapshot())
            setSnapshotViewEnabled(false);

        mOSDBack.setOnClickListener( v -> this.onBackPressed() );
        mOSDSnapshot.setOnClickListener( v -> {
            takeSnapshot();
            fadeoutOSD();
        } );
        mOSDTimeline.setOnClickListener( v -> {
            setTimelineButton(!PrefUtils.isTimelineEnabled());
            mTimelineController.toggleShowTimelineWithAnimation();
            fadeoutOSD();
        } );
        mOSDPlayPause.setOnClickListener( (v) -> {
            pauseResume();
            fadeoutOSD();
        } );

        mContainer.setOnClickListener( (v) -> showHideOSD() );
    }

    /**
     * The timeline's timer and player listener are set before playIntent prepares the timeline for
     * the recording.
     */
    private void initPlayer() {
        initTimeline();
        playIntent();
    }

    private void initTimeline() {
        mTimelineController.setTimer(mSynoPlayer);
        // Called by the timeline with the videos to show: a non-empty list restores the controls
        // and plays the first entry, while null or empty shows the error panel, hides play/pause,
        // disables snapshot and stops the player; Unit is returned because the listener is a
        // Kotlin function.
        mTimelineController.setPlayerListener((videos, timelineType) -> {
            if (videos != null && !videos.isEmpty()) {
                mErrorMessageContainer.setVisibility(View.GONE);
                mOSDPlayPause.setVisibility(View.VISIBLE);
                SynoUtils.setViewEnabled(mOSDSnapshot, LoginModel.INSTANCE.getAllowRecSnapshot());

                playVideo(videos.get(0));
            } else {
                mErrorMessageContainer.setVisibility(View.VISIBLE);
                mOSDPlayPause.setVisibility(View.GONE);
                SynoUtils.setViewEnabled(mOSDSnapshot, false);

                mSynoPlayer.stop();
            }

            return Unit.INSTANCE;
        });
    }

    private boolean isPlaying() {
        return mSynoPlayer.getPlayerStatus() == SynoPlayer.PLAY;
    }

    private boolean isPause() {
        return mSynoPlayer.getPlayerStatus() == SynoPlayer.PAUSE;
    }

    private void playIntent() {

        Intent intent = getIntent();
        if (intent != null) {

            Bundle params = intent.getExtras();
            if (params != null) {

                int recId = params.getInt(RECORD_ID, 0);

                // Edge recordings play their edge profile only when the file is valid, otherwise
                // nothing starts here; other models play directly, and both start at offset 0.
                mModel = RecordingListViewController.getInstance().getModel().get(recId);

                if (mModel  == null)
                    return;

                mTimelineController.prepareRecMode(mModel, mSeekTimeMS);

                if (mModel  instanceof EdgeRecModel) {
                    if (((EdgeRecModel)mModel).isFileValid()) {
                        playVideo(new SVSRecConfig(((EdgeRecModel)mModel).getEdgeProfile(), 0L));
                    }
                } else {
                    playVideo(new SVSRecConfig(mModel, 0L));
                }
            }
        }
    }

    private void resetPlayer() {

        mTimelineController.removeTimer();
        mSynoPlayer.clear();
    }

    /**
     * Each start sets the button to the playing icon ahead of the first status callback and
     * re-applies software decoding, fixed aspect ratio and a fresh event listener.
     */
    private void playVideo(SVSPlayerBaseConfig config) {

        setPlayPauseButton(true);

        mSynoPlayer.setHWDecodeEnabled(false);
        mSynoPlayer.setFixedAspectRatio(true);
        mSynoPlayer.setEventListener(getPlayerListener());

        mSynoPlayer.play(config);
    }

    private void setPlayPauseButton(boolean isPlay) {
        mOSDPlayPauseImg.setSelected(isPlay);
    }

    private void setTimelineButton(boolean isTimeline) {
        mOSDTimelineImg.setSelected(isTimeline);
    }

    private void pauseResume() {
        // Toggles only from PLAY or PAUSE; in STOP, EOF or any other status a tap does nothing.
        if (isPlaying() || isPause()) {
            mSynoPlayer.pauseResume();
        }
    }

    /**
     * On leaving PLAY the keep-screen-on flag stays set while CameraService.isEnabled() returns
     * true.
     */
    private void enableScreenOn(boolean enable) {
        if (enable) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            if (!CameraService.isEnabled())
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * A GONE overlay is shown by fading alpha to 1 over 300 ms and starting the fade-out timer;
     * hiding happens only when alpha is exactly 1, so a tap mid-animation is ignored, and the view
     * goes GONE after the same 300 ms.
     */
    public void showHideOSD() {
        if (mOSD.getVisibility() == View.GONE) {
            mOSD.setVisibility(View.VISIBLE);
            mOSD.animate().alpha(1).setDuration(300);
            fadeoutOSD();
        } else if (mOSD.getAlpha() == 1) {
            mOSD.animate().alpha(0).setDuration(300);
            mOSD.postDelayed(() -> mOSD.setVisibility(View.GONE), 300);
        }
    }

    private void cancelFadeoutOSD() {
        mOSDFadeoutHandler.removeCallbacksAndMessages(null);
    }

    private void fadeoutOSD() {
        cancelFadeoutOSD();
        // Cancelling first means each button tap restarts the 3000 ms countdown; the VISIBLE check
        // keeps the timer from re-showing an overlay that is already GONE, since showHideOSD would
        // show it.
        mOSDFadeoutHandler.postDelayed(() -> {
            if (mOSD.getVisibility() == View.VISIBLE)
                showHideOSD();
        }, 3000);
    }

    private void takeSnapshot() {
        if (mSnapshotPreview.isAnimationRunning())      // The previous snapshot is still animating,
            return;                                     // so we don't allow to trigger new snapshot
                                                        // so to avoid complications.
        Bitmap screen;
        // STOP takes the frame buffered at completion, which may be null; a null frame ends the
        // snapshot here.
        if (mSynoPlayer.getPlayerStatus() == SynoPlayer.STOP) {
            screen = mLastScreen;   // use the previously buffered last frame
        } else {
            screen = mSynoPlayer.getSnapshotImg();
        }

        if (screen == null) {
            Log.w(TAG, "takeSnapshot, error check.");
            return;
        }

        // The preview is laid out in mContainer and offset by the timeline height when the
        // timeline is enabled, otherwise by 0.
        mSnapshotPreview.startSnapshotAnimation(mContainer, screen, (mTimelineController.isEnabled() ? mTimelineView.getHeight() : 0));

        // Wall-clock time of the frame: start of the recording playing plus play offset, e.g. a
        // 10:00:00 start and 90,000 ms gives 10:01:30.
        Date snapshotTime = new Date(mSynoPlayer.getConfig().getStartTime().getTime() + mSynoPlayer.getPlayTimeMs());

        // Hands the frame, its wall-clock time and the stored camera name to a save task.
        SrvSnapshotSaveTask.create(PrefUtils.getCameraName(), snapshotTime, screen).execute();
    }

    private SynoPlayer.EventListener getPlayerListener() {

        return status -> {
                // Every status first updates keep-screen-on, so any status other than PLAY lets
                // the flag drop.
                enableScreenOn(status == SynoPlayer.PLAY);
                switch (status) {
                    case SynoPlayer.PLAY:

                        mLastScreen = null;

                        // Each PLAY re-applies volume, focus and size, then starts the overlay
                        // fade-out.
                        mSynoPlayer.setAudioVolume(DEFAULT_AUDIO_VOLUME);
                        mSynoPlayer.setFocus(true);
                        mSynoPlayer.adjustSize();
                        setPlayPauseButton(true);
                        fadeoutOSD();
                        break;

                    case SynoPlayer.PAUSE:
                        setPlayPauseButton(false);
                        break;
                    case SynoPlayer.STOP:
                        break;
                    case SynoPlayer.EOF:

                        mLastScreen = mSynoPlayer.getSnapshotImg();

                        setPlayPauseButton(false);

                        // Focus moves to the clip's end in the direction played, the start time
                        // when reversed and the stop time otherwise, so a forward clip from 10:00
                        // to 10:05 focuses 10:05 before the controller is asked for the next
                        // video.
                        Date target = mSynoPlayer.isReverse()
                                ? mSynoPlayer.getConfig().getStartTime()
                                : mSynoPlayer.getConfig().getStopTime();
                        mTimelineController.setFocusDate(target);
                        mTimelineController.playNextVideoWhenEOF();

                        break;
                    case SynoPlayer.RESOLUTION_CHANGED:
                        break;
                    default:
                        // Unhandled statuses show the paused icon and are logged.
                        setPlayPauseButton(false);
                        Log.w(TAG, "Playing status is not implemented yet " + status);
                        break;
                }
        };
    }

    private void hideAndroidStatusBar() {
        // Both the window flag and the decor view flag are set; onCreate and every onResume call
        // this.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

}
