/*
 * Fills the player activity's view fields by looking up each id in a root view, checking it
 * against its expected type and storing it into the matching field. unbind later sets every field
 * back to null. The one-argument constructor uses the window's decor view as that root. Each
 * lookup is required, so a layout missing any of these ids fails during construction instead of
 * leaving a field null.
 */
package com.zalvono.livecam.activities;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zalvono.DScam.SynoPlayerLib.SynoPlayer;
import com.zalvono.livecam.R;
import com.zalvono.livecam.view.SnapshotPreviewView;
import com.zalvono.svslib.ui.TimelineView;

public class RecordingPlayerActivity_ViewBinding implements Unbinder {
  /**
   * Activity whose fields are filled; unbind sets this to null, which is how a second unbind is
   * detected.
   */
  private RecordingPlayerActivity target;

  @UiThread
  public RecordingPlayerActivity_ViewBinding(RecordingPlayerActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RecordingPlayerActivity_ViewBinding(RecordingPlayerActivity target, View source) {
    this.target = target;

    // The quoted field name only goes into the error raised when the id is absent or the view has
    // a different type.
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.rec_container, "field 'mContainer'", ConstraintLayout.class);
    target.mSynoPlayer = Utils.findRequiredViewAsType(source, R.id.synoplayer, "field 'mSynoPlayer'", SynoPlayer.class);
    target.mTimelineView = Utils.findRequiredViewAsType(source, R.id.timeline, "field 'mTimelineView'", TimelineView.class);
    target.mOSD = Utils.findRequiredView(source, R.id.rec_osd, "field 'mOSD'");
    target.mOSDBack = Utils.findRequiredView(source, R.id.rec_osd_back, "field 'mOSDBack'");
    target.mOSDSnapshot = Utils.findRequiredView(source, R.id.rec_osd_snapshot, "field 'mOSDSnapshot'");
    target.mOSDSnapshotImg = Utils.findRequiredViewAsType(source, R.id.rec_osd_snapshot_img, "field 'mOSDSnapshotImg'", ImageView.class);
    target.mOSDTimeline = Utils.findRequiredView(source, R.id.rec_osd_timeline, "field 'mOSDTimeline'");
    target.mOSDTimelineImg = Utils.findRequiredViewAsType(source, R.id.rec_osd_timeline_img, "field 'mOSDTimelineImg'", ImageView.class);
    target.mOSDPlayPause = Utils.findRequiredView(source, R.id.rec_osd_playpause, "field 'mOSDPlayPause'");
    target.mOSDPlayPauseImg = Utils.findRequiredViewAsType(source, R.id.rec_osd_playpause_img, "field 'mOSDPlayPauseImg'", ImageView.class);
    target.mSnapshotPreview = Utils.findRequiredViewAsType(source, R.id.snapshot_preview, "field 'mSnapshotPreview'", SnapshotPreviewView.class);
    target.mErrorMessageContainer = Utils.findRequiredViewAsType(source, R.id.error_message, "field 'mErrorMessageContainer'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RecordingPlayerActivity target = this.target;
    // A second unbind throws because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears each bound field so the activity no longer refers to the views.
    target.mContainer = null;
    target.mSynoPlayer = null;
    target.mTimelineView = null;
    target.mOSD = null;
    target.mOSDBack = null;
    target.mOSDSnapshot = null;
    target.mOSDSnapshotImg = null;
    target.mOSDTimeline = null;
    target.mOSDTimelineImg = null;
    target.mOSDPlayPause = null;
    target.mOSDPlayPauseImg = null;
    target.mSnapshotPreview = null;
    target.mErrorMessageContainer = null;
  }
}
