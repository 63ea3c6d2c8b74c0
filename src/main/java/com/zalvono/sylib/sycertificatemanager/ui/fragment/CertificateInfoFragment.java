/*
 * Builds a detail screen from its arguments bundle. newInstance stores every value under an ARGS_*
 * key, and onCreateView reads them back into text views, showing an empty string for any missing
 * one. The remove button deletes the trusted entry matching the stored SHA-256 fingerprint and
 * address, then closes the screen through the activity's back handling, as the toolbar's
 * navigation button also does.
 */
package com.zalvono.sylib.sycertificatemanager.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.R;

/**
 * Shows one certificate's fields, given as ARGS_* strings (the expiry already formatted), and, when
 * ARGS_CAN_REMOVE is set, a button that stops trusting it for its address.
 */
public class CertificateInfoFragment extends Fragment {

    public static final String ARGS_COMMON_NAME = "args_common_name";
    public static final String ARGS_AUTHORITHY = "args_authority";
    public static final String ARGS_EXPIRE_AT = "args_expire_at";
    public static final String ARGS_FINGERPRINT_SHA256 = "args_fingerprint_sha256";
    public static final String ARGS_FINGERPRINT_SHA1 = "args_fingerprint_sha1";
    public static final String ARGS_USER_INPUT_ADDRESS = "args_user_input_address";
    public static final String ARGS_CAN_REMOVE = "args_can_remove";

    /**
     * Values go into arguments rather than fields because the framework re-creates fragments with
     * the no-argument constructor and restores only their arguments.
     */
    public static CertificateInfoFragment newInstance(String commonName, String authority, String expireDateTime,
                                                      String fingerprintSHA256, String fingerprintSHA1,
                                                      String userInputAddress, boolean canRemove) {
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_COMMON_NAME, commonName);
        bundle.putString(ARGS_AUTHORITHY, authority);
        bundle.putString(ARGS_EXPIRE_AT, expireDateTime);
        bundle.putString(ARGS_FINGERPRINT_SHA256, fingerprintSHA256);
        bundle.putString(ARGS_FINGERPRINT_SHA1, fingerprintSHA1);
        bundle.putString(ARGS_USER_INPUT_ADDRESS, userInputAddress);
        bundle.putBoolean(ARGS_CAN_REMOVE, canRemove);
        CertificateInfoFragment fragment = new CertificateInfoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_certificate_info, container, false);
        // Throws IllegalStateException if the fragment was created without arguments.
        final Bundle args = requireArguments();

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through onBackPressed so that, when this screen was added to the back
                // stack, the previous screen returns.
                requireActivity().onBackPressed();
            }
        });
        setText(root, R.id.common_name, args.getString(ARGS_COMMON_NAME));
        setText(root, R.id.authority, args.getString(ARGS_AUTHORITHY));
        setText(root, R.id.expire_at, args.getString(ARGS_EXPIRE_AT));
        setText(root, R.id.fingerprint_sha256, args.getString(ARGS_FINGERPRINT_SHA256));
        setText(root, R.id.fingerprint_sha1, args.getString(ARGS_FINGERPRINT_SHA1));
        setText(root, R.id.user_input_address, args.getString(ARGS_USER_INPUT_ADDRESS));

        View remove = root.findViewById(R.id.remove);
        // A gone button takes no clicks, so the listener below acts only when removal was allowed.
        remove.setVisibility(args.getBoolean(ARGS_CAN_REMOVE) ? View.VISIBLE : View.GONE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fingerprint and address must equal the stored strings exactly, since
                // CertificateItem.equals compares these. With no match, nothing is removed or
                // written.
                CertificateStorageManager.getInstance(requireContext()).removeTrustedCertificate(
                        args.getString(ARGS_FINGERPRINT_SHA256), args.getString(ARGS_USER_INPUT_ADDRESS));
                // Runs after the removal, which has already saved the shortened list before the
                // screen closes.
                requireActivity().onBackPressed();
            }
        });
        return root;
    }

    private static void setText(View root, int id, @Nullable String text) {
        ((TextView) root.findViewById(id)).setText(text == null ? "" : text);
    }
}
