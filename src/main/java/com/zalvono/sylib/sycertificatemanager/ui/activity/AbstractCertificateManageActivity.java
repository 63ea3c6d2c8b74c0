/*
 * Hosts the certificate management screens for a subclass that supplies the address the user
 * typed. On creation it either opens one certificate's detail page from intent extras, when the
 * SHOW_SINGLE_CERTIFICATE_INFO flag is set, or opens the full list for getUserInputAddress(). As
 * the list fragment's CallBack it turns a tapped CertificateItem into the same detail page.
 */
package com.zalvono.sylib.sycertificatemanager.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.R;
import com.zalvono.sylib.sycertificatemanager.ui.NavigationController;
import com.zalvono.sylib.sycertificatemanager.ui.fragment.AllCertificateFragment;
import com.zalvono.sylib.sycertificatemanager.ui.fragment.CertificateInfoFragment;
import com.zalvono.sylib.sycertificatemanager.util.TimeUtil;

public abstract class AbstractCertificateManageActivity extends AppCompatActivity implements AllCertificateFragment.CallBack {

    /**
     * Boolean extra that selects the single-certificate path; without it, or with no extras at
     * all, the list is shown.
     */
    public static final String SHOW_SINGLE_CERTIFICATE_INFO = "show_single_certificate_info";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_certificate);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.getBoolean(SHOW_SINGLE_CERTIFICATE_INFO)) {
            // Each missing extra falls back to an empty string, or false for canRemove, so the
            // detail page still opens with blank fields.
            String fingerprintSHA256 = bundle.getString(CertificateInfoFragment.ARGS_FINGERPRINT_SHA256, "");
            String fingerprintSHA1 = bundle.getString(CertificateInfoFragment.ARGS_FINGERPRINT_SHA1, "");
            String commonName = bundle.getString(CertificateInfoFragment.ARGS_COMMON_NAME, "");
            String authority = bundle.getString(CertificateInfoFragment.ARGS_AUTHORITHY, "");
            String expireDateTime = bundle.getString(CertificateInfoFragment.ARGS_EXPIRE_AT, "");
            String userInputAddress = bundle.getString(CertificateInfoFragment.ARGS_USER_INPUT_ADDRESS, "");
            boolean canRemove = bundle.getBoolean(CertificateInfoFragment.ARGS_CAN_REMOVE, false);
            // The final argument is false here and true when the page is opened from the list.
            NavigationController.showCertificateInfoFragment(getSupportFragmentManager(), commonName, authority, expireDateTime, fingerprintSHA256, fingerprintSHA1, userInputAddress, canRemove, false);
        } else {
            NavigationController.showAllCertificateFragment(getSupportFragmentManager(), getUserInputAddress());
        }
    }

    @Override
    public void onShowCertificateInfo(CertificateItem item, boolean canRemove) {
        // Items with no address are ignored, so tapping them opens nothing.
        if (item == null || TextUtils.isEmpty(item.getUserInputAddress())) {
            return;
        }
        String commonName = item.getCommonName();
        String authority = item.getAuthority();
        // A null expiry is shown as an empty string instead of being formatted by TimeUtil.
        String expireDate = item.getExpireAt() == null ? "" : TimeUtil.getExpireDateTime(item.getExpireAt());
        String fingerprintSHA256 = item.getSha256();
        String fingerprintSHA1 = item.getSha1();
        String userInputAddress = item.getUserInputAddress();
        NavigationController.showCertificateInfoFragment(getSupportFragmentManager(), commonName, authority, expireDate, fingerprintSHA256, fingerprintSHA1, userInputAddress, canRemove, true);
    }

    /**
     * May return null; the list fragment then gets no address and does not single out a
     * certificate in use.
     */
    @Nullable
    protected abstract String getUserInputAddress();
}
