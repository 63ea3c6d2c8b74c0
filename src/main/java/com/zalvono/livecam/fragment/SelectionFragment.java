/*
 * Base for list pages with a multi-select mode that uses a bottom action menu and a selected-count
 * label, both looked up in the host activity rather than in the fragment's own view. Attaching
 * sets the download controller's current type to the one passed to the constructor.
 * enterSelectionMode and leaveSelectionMode flip mblSelectionMode, notify MainActivity and the
 * optional listener, and set or clear the controller's force-hide flag. The options menu is
 * inflated only outside selection mode, and subclasses must assign mListView before select-all is
 * tapped.
 */
package com.zalvono.livecam.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ActionMenuView;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.ui.BaseListView;
import com.zalvono.livecam.utils.SynoUtils;

import java.util.Locale;

public abstract class SelectionFragment extends BaseFragment {

  public interface OnSelectionModeListener {
    public void onSelectionModeChanged(boolean blOn);
  }

  protected ActionMenuView mSelectionModeBottomMenu;
  protected OnSelectionModeListener mSelectionModeListener;
  protected BaseListView mListView;
  /**
   * True between enterSelectionMode and leaveSelectionMode; onCreateOptionsMenu reads it.
   */
  protected boolean mblSelectionMode = false;

  private ImageView mSelectBtnImg;
  private TextView mTvSelectedCount;
  private DownloadController.DownLoadType mDownloadType;

  public SelectionFragment(int titleId, DownloadController.DownLoadType downLoadType) {
    super(titleId);
    mDownloadType = downLoadType;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    DownloadController.getInstance().setCurType(mDownloadType);
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initSelectionMode();
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Leaving here keeps the activity, the listener and the download controller from staying in
    // selection state after the view is gone.
    leaveSelectionMode();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // A layout id of 0 inflates nothing; in selection mode the menu stays empty.
    if (!mblSelectionMode && GetOptionsMenuLayoutId() != 0) {
      inflater.inflate(GetOptionsMenuLayoutId(), menu);
    }
  }

  protected void initSelectionMode() {
    mSelectionModeBottomMenu = getActivity().findViewById(R.id.selection_mode_bottom_menu);
    mSelectBtnImg = getActivity().findViewById(R.id.selection_mode_select_all);
    mTvSelectedCount = getActivity().findViewById(R.id.selection_mode_selected_count);
    View cancelButton = getActivity().findViewById(R.id.selection_mode_cancel);

    mSelectBtnImg.setOnClickListener(v -> {
      // mListView is read when the click happens, not when the listener is set.
      mListView.toggleSelectAll();
    });

    cancelButton.setOnClickListener(v -> {
      leaveSelectionMode();
    });

    // The bottom menu is an activity view, so any items left from earlier use are cleared.
    mSelectionModeBottomMenu.getMenu().clear();

  }

  public ActionMenuView getSelectionModeBottomMenu() {
    return mSelectionModeBottomMenu;
  }

  public void setSelectionModeListener(OnSelectionModeListener listener) {
    mSelectionModeListener = listener;
  }

  public void updateSelectedTextOnToolbar(int numOfSelected) {
    if (mTvSelectedCount != null) {
      // Uses the default locale, e.g. 3 fills the string's number argument with 3.
      mTvSelectedCount.setText(String.format(Locale.getDefault(), SynoUtils.getString(R.string.str_num_of_selected_item), numOfSelected));
    }
  }

  public void setSelectBtnEnabled(boolean enable) {
    mSelectBtnImg.setImageAlpha(enable ? 0xff : 0x4d);        // alpha: 1.0 : 0.3
    mSelectBtnImg.setEnabled(enable);
  }

  public void enterSelectionMode() {
    mblSelectionMode = true;
    // Runs after the flag is set, so the rebuilt menu skips inflation and stays empty.
    getActivity().invalidateOptionsMenu();
    ((MainActivity) getActivity()).onEnterSelectionMode();
    updateSelectedTextOnToolbar(0);
    setSelectBtnEnabled(true);
    if (mSelectionModeListener != null) {
      mSelectionModeListener.onSelectionModeChanged(mblSelectionMode);
    }
    DownloadController.getInstance().setForceHide(true);
  }

  public void leaveSelectionMode() {
    // The early return makes repeated calls, such as cancel followed by onDestroyView, notify only
    // once.
    if (!mblSelectionMode) {
      return;
    }

    mblSelectionMode = false;
    // sync ui with selection mode
    ((MainActivity) getActivity()).onLeaveSelectionMode();
    if (mSelectionModeListener != null) {
      mSelectionModeListener.onSelectionModeChanged(mblSelectionMode);
    }
    DownloadController.getInstance().setForceHide(false);
  }
}
