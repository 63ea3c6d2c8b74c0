/*
 * Shows the stored trusted certificates in two lists: the one currently in use for the given
 * address, and all the others. onCreateView inflates the layout and builds both adapters, and
 * onActivityCreated, which runs after it, reads the storage manager, splits the items, chooses
 * which sections or the empty view are visible and fills the adapters. A tap on any item goes to
 * the host activity's CallBack, with removal allowed only for certificates not in use. The
 * toolbar's navigation button acts as a back press, and both help links open one fixed help page.
 */
package com.zalvono.sylib.sycertificatemanager.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.R;
import com.zalvono.sylib.sycertificatemanager.ui.DividerItemDecoration;
import com.zalvono.sylib.sycertificatemanager.ui.adapter.AllCertificateAdapter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class AllCertificateFragment extends Fragment {

    /**
     * Bundle key written by newInstance and read back in onCreate; both must use the same key.
     */
    public static String ARGS_USER_INPUT_ADDRESS = "args_user_input_address";

    /**
     * Created in onCreateView and filled in onActivityCreated, so the lists stay empty if the view
     * is never created.
     */
    private AllCertificateAdapter mUsingCertificateAdapter;
    private AllCertificateAdapter mNotUsingCertificateAdapter;

    /**
     * Stays empty when no address was passed, and then no certificate is split out as in use.
     */
    private String mUserInputAddress = "";
    /**
     * Null when the host activity does not implement CallBack, and item taps then do nothing.
     */
    private AllCertificateFragment.CallBack mCallBack;

    public static AllCertificateFragment newInstance(String userInputAddress) {
        AllCertificateFragment fragment = new AllCertificateFragment();

        Bundle bundle = new Bundle();
        // A null or empty address is not stored, so onCreate falls back to the empty default.
        if (!TextUtils.isEmpty(userInputAddress)) {
            bundle.putString(ARGS_USER_INPUT_ADDRESS, userInputAddress);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    public interface CallBack {
        void onShowCertificateInfo(CertificateItem certificateItem, boolean isCanRemove);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mUserInputAddress = bundle.getString(ARGS_USER_INPUT_ADDRESS, "");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AllCertificateFragment.CallBack) {
            mCallBack = (AllCertificateFragment.CallBack) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_all_certificate, container, false);

        Toolbar toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A down and up pair is sent so the window handles it as one full back key press.
                View rootView = view.getRootView();
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                rootView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });
        // Both views get their own listener, but each opens the same page.
        root.findViewById(R.id.link).setOnClickListener(getUrlClickListener());
        root.findViewById(R.id.learn_more).setOnClickListener(getUrlClickListener());

        RecyclerView usingRecyclerView = root.findViewById(R.id.using_certificates);
        usingRecyclerView.addItemDecoration(new DividerItemDecoration(root.getContext(), R.drawable.divider));
        usingRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Certificates in use are opened with removal not allowed.
        mUsingCertificateAdapter = new AllCertificateAdapter(new AllCertificateAdapter.Callbacks() {
            @Override
            public void onClickEnter(CertificateItem certificateItem) {
                if (mCallBack != null && certificateItem != null) {
                    mCallBack.onShowCertificateInfo(certificateItem, false);
                }
            }
        });
        usingRecyclerView.setAdapter(mUsingCertificateAdapter);

        RecyclerView notUsingRecyclerView = root.findViewById(R.id.trusted_certificates);
        notUsingRecyclerView.addItemDecoration(new DividerItemDecoration(root.getContext(), R.drawable.divider));
        notUsingRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Certificates not in use are opened with removal allowed.
        mNotUsingCertificateAdapter = new AllCertificateAdapter(new AllCertificateAdapter.Callbacks() {
            @Override
            public void onClickEnter(CertificateItem certificateItem) {
                if (mCallBack != null && certificateItem != null) {
                    mCallBack.onShowCertificateInfo(certificateItem, true);
                }
            }
        });
        notUsingRecyclerView.setAdapter(mNotUsingCertificateAdapter);

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        CertificateStorageManager storageManager = CertificateStorageManager.getInstance(getContext());

        // Without a view there is nothing to fill, so loading stops here.
        if (getView() == null) {
            return;
        }
        View usingCertificates = getView().findViewById(R.id.using_certificates_layout);
        View trustedCertificates = getView().findViewById(R.id.trusted_certificates_layout);
        View contentLayout = getView().findViewById(R.id.content_layout);
        View emptyView = getView().findViewById(R.id.empty_view);
        // If an adapter or a section view is missing, the lists are left unfilled and visibility
        // is not changed.
        if (mUsingCertificateAdapter == null ||
                mNotUsingCertificateAdapter == null ||
                trustedCertificates == null ||
                usingCertificates == null ||
                emptyView == null) {
            return;
        }

        X509Certificate currentX509Certificate;
        currentX509Certificate = CertificateStorageManager.getCurrentUsedX509Certificate();
        List<CertificateItem> trustedCertificatesList = storageManager.getAllTrustedCertificateItems();

        List<CertificateItem> usingCertificateList = new ArrayList<>();
        // A copy, so removing the in-use item below does not change the list that contains()
        // checks.
        List<CertificateItem> trustedCertificateList = new ArrayList<>(trustedCertificatesList);

        // A trusted certificate that is currently in use is listed separately.
        if (currentX509Certificate != null && !TextUtils.isEmpty(mUserInputAddress)) {
            CertificateItem currentItem = new CertificateItem.Builder().parse(currentX509Certificate, mUserInputAddress).build();
            // Matching uses CertificateItem's equals; a current certificate that is not in the
            // trusted list is not shown at all.
            if (trustedCertificatesList.contains(currentItem)) {
                usingCertificateList.add(currentItem);
                trustedCertificateList.remove(currentItem);
            }
        }

        // With three trusted items of which one is in use, this gives one in the first list and
        // two in the second, so both sections show; with none stored, only the empty view shows.
        int totalCertificateCount = usingCertificateList.size() + trustedCertificateList.size();
        boolean hasItem = (totalCertificateCount) > 0;
        emptyView.setVisibility(hasItem ? View.GONE : View.VISIBLE);
        contentLayout.setVisibility(hasItem ? View.VISIBLE : View.GONE);
        usingCertificates.setVisibility(usingCertificateList.size() > 0 ? View.VISIBLE : View.GONE);
        trustedCertificates.setVisibility(trustedCertificateList.size() > 0 ? View.VISIBLE : View.GONE);
        mUsingCertificateAdapter.addAll(usingCertificateList);
        mNotUsingCertificateAdapter.addAll(trustedCertificateList);
    }

    private View.OnClickListener getUrlClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity currentActivity = getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://help.vendor.example/tutorial/Network/How_to_enable_HTTPS_and_create_a_certificate_signing_request"));
                // Any exception from starting the activity, such as no app handling the view
                // intent, is caught and printed, so the tap simply does nothing.
                try {
                    currentActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }
}
