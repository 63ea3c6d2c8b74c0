package com.zalvono.sylib.gdpr.internal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zalvono.sylib.gdpr.AgreementInfo;
import com.zalvono.sylib.gdpr.GDPRHelper;
import com.zalvono.sylib.gdpr.IDialog;
import com.zalvono.sylib.gdpr.R;

/**
 * Non-cancelable dialog shown under GDPRHelper.TAG. It reports the agreement from onResume once
 * the stored state no longer calls for it.
 */
public class ImplGdprDialogSupport extends DialogFragment implements IDialog{
    private static final String TAG = "ImplGdprDialogSupport";
    private GDPRHelper.Callbacks mCallbacks;
    private FragmentManager mFragmentManager;

    /**
     * Both overloads forward here. The mCallbacks guard makes a second call a no-op.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        onAttachInternal(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachInternal(context);
    }

    private void onAttachInternal(Context context) {
        if (mCallbacks != null) {
            return;
        }

        // A parent fragment implementing Callbacks takes precedence over the host context.
        if (getParentFragment() instanceof GDPRHelper.Callbacks) {
            mCallbacks = (GDPRHelper.Callbacks) getParentFragment();
        } else if (context instanceof GDPRHelper.Callbacks) {
            mCallbacks = (GDPRHelper.Callbacks) context;
        }

        if (mCallbacks == null) {
            throw new ClassCastException(context.toString() + " must implement " + TAG + ".Callbacks");
        }
        // Retained across configuration changes, so mFragmentManager survives recreation;
        // mCallbacks is rebound to the new host on each attach.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Override this method from {@link DialogFragment}. Sets a no-title style with the GDPR
     * dialog theme.
     *
     * @see DialogFragment#onCreate(Bundle savedInstanceState)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_GDPR_Dialog);
    }

    /**
     * Override this method from {@link DialogFragment}.
     *
     * @see DialogFragment#onCreateView(LayoutInflater, ViewGroup,
     * Bundle)
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,final Bundle savedInstanceState) {
        // Back press and outside touches do not dismiss it; it closes only when onResume finds the
        // agreement stored.
        setCancelable(false);
        return ViewGenerator.generateContentView(ImplGdprDialogSupport.this, inflater, container, mCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = getContext();
        if (context != null) {
            // Re-checks stored state on every resume. Once no dialog is needed, reports
            // isFromDialog true with the bundle held in the arguments, then dismisses.
            final AgreementInfo info = GDPRHelper.getAgreementInfo(context);
            boolean showAfterUpdate = getArguments() != null && getArguments().getBoolean(GDPRHelper.ARG_SHOW_AFTER_UPDATE, false);
            if (!info.shouldShowDialog(showAfterUpdate)) {
                mCallbacks.onGDPRAgreed(true, info, getBundle());
                dismiss();
            }
        }
    }

    /**
     * Override this method from {@link DialogFragment}.
     *
     * @see DialogFragment#onDestroyView()
     */
    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Override this method from {@link DialogFragment}. Goes through onDismiss() when the
     * dialog exists, otherwise dismisses allowing state loss.
     *
     * @see DialogFragment#onDismiss(DialogInterface dialog)
     */
    @Override
    public void dismiss() {
        // dismissAllowingStateLoss avoids the exception raised when state was already saved.
        if(getDialog() != null) {
            onDismiss(getDialog());
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * Sets the FragmentManager used by show().
     */
    @Override
    public void setFragmentManager(@NonNull FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    @Nullable
    @Override
    public Bundle getBundle() {
        // The builder always sets arguments; a null bundle there was never stored, so this returns
        // null.
        return getArguments().getBundle(GDPRHelper.ARG_BUNDLE);
    }

    @Override
    public void updateBundle(@Nullable Bundle bundle) {
        getArguments().putBundle(GDPRHelper.ARG_BUNDLE, bundle);
    }

    @Override
    public void show() {
        if(mFragmentManager == null) {
            throw new RuntimeException("FragmentManager is null, call setFragmentManager() first");
        }
        try {
            super.show(mFragmentManager, GDPRHelper.TAG);
        } catch (IllegalStateException e) {
            Log.e(TAG, "show AlertSupportFragment fail");
        }
    }
}
