/*
 * Shows the "more" preference screen: the paired server address as a summary and an unpair entry.
 * The preferences are looked up once when created, and the summary and click listener are set
 * again on each resume. Unpairing goes through one or two confirmation dialogs, chosen by whether
 * downloads are pending and whether a network is available, and ends in doUnPair with a flag
 * picked by the user or fixed to true.
 */
package com.zalvono.livecam.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.zalvono.livecam.R;
import com.zalvono.livecam.activities.MainActivity;
import com.zalvono.livecam.download.DownloadController;
import com.zalvono.livecam.utils.NetworkUtils;
import com.zalvono.livecam.utils.SynoUtils;
import com.zalvono.svslib.core.model.LoginModel;

public class MoreFragment extends PreferenceFragmentCompat implements MainActivity.OnSwitchPage {

  private Preference mDSAddressPref = null;
  private Preference mUnpair = null;

  @Override
  public void onCreatePreferences(Bundle bundle, String rootKey) {
    setPreferencesFromResource(R.xml.pref_more, rootKey);
    initPreferences();
  }

  @Override
  public void onResume() {
    super.onResume();
    setPreferences();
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
    // Attaching this page sets the download type to NONE, as the selection pages set their own
    // type when they attach.
    DownloadController.getInstance().setCurType(DownloadController.DownLoadType.NONE);
  }

  @Override
  public String getTitleName() {
    return SynoUtils.getString(R.string.str_more);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A height of 0 removes the dividers between preferences.
    setDividerHeight(0);
  }

  private void initPreferences() {
    // setPreferences uses both without a null check, so both keys must exist in pref_more.
    mDSAddressPref = findPreference("ds_address");
    mUnpair = findPreference("unpair");
  }

  private void setPreferences() {
    mDSAddressPref.setSummary(LoginModel.INSTANCE.getAddress());
    mUnpair.setOnPreferenceClickListener(preference -> {
      onUnpairClicked();
      return true;
    });
  }

  private void onUnpairClicked() {
    // Built in advance but shown only from a first dialog's Yes; its Yes and No call doUnPair with
    // true and false.
    final AlertDialog confirmKeepRecord = new AlertDialog.Builder(getActivity())
        .setMessage(R.string.str_confirm_keep_recording)
        .setPositiveButton(R.string.str_yes, (dialogInterface, i) -> SynoUtils.doUnPair(true))
        .setNegativeButton(R.string.str_no, (dialogInterface, i) -> SynoUtils.doUnPair(false))
        .create();

    // Pending downloads are handled first: Yes stops every task and then asks the second question;
    // No just closes.
    if (!DownloadController.getInstance().isEmpty()) {
      new AlertDialog.Builder(getActivity())
          .setMessage(R.string.download_hint_before_unpair)
          .setPositiveButton(R.string.str_yes, (dialogInterface, i) -> {
            DownloadController.getInstance().stopAllTasks();
            confirmKeepRecord.show();
          })
          .setNegativeButton(R.string.str_no, null)
          .show();
    } else if (NetworkUtils.isNetworkAvailable()) {
      new AlertDialog.Builder(getActivity())
          .setMessage(R.string.str_confirm_unpair)
          .setPositiveButton(R.string.str_yes, (dialogInterface, i) -> confirmKeepRecord.show())
          .setNegativeButton(R.string.str_no, null)
          .show();
    } else {
      // Without a network the second question is skipped and Yes unpairs with true.
      new AlertDialog.Builder(getActivity())
          .setMessage(R.string.str_confirm_unpair_when_disconnected)
          .setPositiveButton(R.string.str_yes, (dialogInterface, i) -> SynoUtils.doUnPair(true))
          .setNegativeButton(R.string.str_no, null)
          .show();
    }
  }
}
