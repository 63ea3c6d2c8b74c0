/*
 * Shows alert dialogs through a retained platform DialogFragment and reports button clicks,
 * dismissals and cancels back to a caller-supplied callback object. Builder collects the texts,
 * flags and request code, packs them into an arguments Bundle with getArgs, and hands the
 * callbacks, data map and FragmentManager to a new AlertFragment. When the fragment creates its
 * dialog, it either asks a DialogProvider (parent fragment first, then activity) or falls back to
 * buildAlertDialog. Callbacks are reported only when a request code other than REQUEST_CODE_NONE
 * was given. Each callback also receives the data map passed to the builder.
 */
package com.zalvono.sylib.sycertificatemanager.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.HashMap;

public class AlertDialogHelper {
    private static final String TAG = "AlertDialogHelper";
    private static final String ARG_REQUEST_CODE = "ARG_REQUEST_CODE";
    private static final String ARG_IS_CANCELLABLE = "ARG_IS_CANCELLABLE";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "ARG_POSITIVE_BUTTON_TEXT";
    private static final String ARG_NEGATIVE_BUTTON_TEXT = "ARG_NEGATIVE_BUTTON_TEXT";
    private static final String ARG_NEUTRAL_BUTTON_TEXT = "ARG_NEUTRAL_BUTTON_TEXT";
    /**
     * A request code of -1 means the caller wants no callbacks. onCreateDialog then drops the
     * click callbacks, and onDismiss and onCancel stay silent.
     */
    private static final int REQUEST_CODE_NONE = -1;
    /**
     * These values are passed as the type argument of onDialogButtonClicked. They are
     * package-private, so callers in this package can switch on them.
     */
    static final  int TYPE_POSITIVE = 0;
    static final  int TYPE_NEGATIVE = 1;
    static final  int TYPE_NEUTRAL  = 2;

    /**
     * A marker type. The fragment tests for the ClickCallbacks, DismissCallbacks and
     * CancelCallbacks sub-interfaces at the moment each event happens, so a caller implements only
     * the events it needs.
     */
    public interface Callbacks {
    }

    /**
     * Lets a host build its own dialog for a request code. If it returns null, the fragment builds
     * one from its arguments.
     */
    public interface DialogProvider {
        AlertDialog getDialog(int requestCode, @Nullable HashMap<String, Object> data);
    }

    public interface ClickCallbacks extends Callbacks {
        void onDialogButtonClicked(int requestCode, int type, @Nullable HashMap<String, Object> data);
    }

    public interface DismissCallbacks extends Callbacks {
        void onDialogDismiss(int requestCode, @Nullable HashMap<String, Object> data);
    }

    public interface CancelCallbacks extends Callbacks {
        void onDialogCanceled(int requestCode, @Nullable HashMap<String, Object> data);
    }

    /**
     * Combines all three event interfaces for callers that want every notification.
     */
    public interface FullCallbacks extends ClickCallbacks, DismissCallbacks, CancelCallbacks {

    }

    /**
     * Fields set through setters survive configuration changes only because onAttach marks the
     * instance as retained.
     */
    public static class AlertFragment extends DialogFragment implements IAlertFragment {
        private FragmentManager mFragmentManager;
        private HashMap<String, Object> mData;
        private DialogProvider mProvider;
        /**
         * Must be set before the fragment attaches, or onAttach throws.
         */
        private Callbacks mCallbacks;
        private AlertDialog mDialog;
        /**
         * Holds the value read from the arguments in onCreateDialog. onDismiss and onCancel
         * compare it against REQUEST_CODE_NONE.
         */
        private int mRequestCode = REQUEST_CODE_NONE;

        /**
         * Runs on every attach, including re-attach of the retained instance. That is why the
         * cached dialog and provider are cleared and looked up again from the new host.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            mDialog = null;
            mProvider = null;

            // The check runs on attach rather than on build, so a fragment built without
            // setCallbacks fails only when it is shown.
            if (mCallbacks == null) {
                throw new ClassCastException(activity.toString() + " must implement " + TAG + ".Callbacks");
            }
            // A parent fragment takes priority over the activity when both implement
            // DialogProvider.
            if (getParentFragment() instanceof DialogProvider) {
                mProvider = (DialogProvider) getParentFragment();

            } else if (activity instanceof DialogProvider) {
                mProvider = (DialogProvider) activity;
            }

            // Retaining the instance keeps mCallbacks, mData and mFragmentManager, which are not
            // in the arguments Bundle, across activity recreation.
            setRetainInstance(true);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            mRequestCode = args.getInt(ARG_REQUEST_CODE, REQUEST_CODE_NONE);
            Callbacks callbacks = mCallbacks;
            // Without a real request code, the click callbacks are withheld from the built dialog,
            // so button presses just close it.
            if (mRequestCode == REQUEST_CODE_NONE) {
                callbacks = null;
            }

            // A provider may return null. That falls through to the default builder below.
            if (mProvider != null) {
                mDialog = mProvider.getDialog(mRequestCode, mData);
            }

            if (mDialog == null) {
                mDialog = buildAlertDialog(getActivity(), args, mData, mRequestCode, callbacks);
            }

            // A non-cancellable dialog also blocks outside touches, and setCancelable stops the
            // back key from cancelling the fragment.
            if (!args.getBoolean(ARG_IS_CANCELLABLE, true)) {
                mDialog.setCanceledOnTouchOutside(false);
            }
            setCancelable(args.getBoolean(ARG_IS_CANCELLABLE, true));

            // Any listeners already on the dialog, such as ones a provider set, are cleared.
            // Dismiss and cancel are then reported only through this fragment's onDismiss and
            // onCancel overrides.
            mDialog.setOnCancelListener(null);
            mDialog.setOnDismissListener(null);

            return mDialog;
        }

        @Override
        public void onStart() {
            // super.onStart shows the dialog, so the message view can be looked up only after this
            // call.
            super.onStart();
            // let the text be interactive for HTML link click
            final TextView message = (TextView) mDialog.findViewById(android.R.id.message);
            if (message != null) {
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        @Override
        public void onDestroyView() {
            final Dialog dialog = getDialog();
            // For a retained fragment, clearing the dismiss message stops the dialog from sending
            // its dismiss notification when the view is torn down during recreation.
            if (dialog != null && getRetainInstance()) {
                dialog.setDismissMessage(null);
            }
            super.onDestroyView();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Dismiss is reported only with a real request code and when the callbacks implement
            // DismissCallbacks. Otherwise it is ignored.
            if (mRequestCode != REQUEST_CODE_NONE && mCallbacks instanceof DismissCallbacks) {
                ((DismissCallbacks) mCallbacks).onDialogDismiss(mRequestCode, mData);
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            // Cancel follows the same two conditions as dismiss, using CancelCallbacks.
            if (mRequestCode != REQUEST_CODE_NONE && mCallbacks instanceof CancelCallbacks) {
                ((CancelCallbacks) mCallbacks).onDialogCanceled(mRequestCode, mData);
            }
        }

        /**
         * The androidx FragmentManager is refused here. show() works only with the platform
         * manager stored by the other overload.
         */
        public void setFragmentManager(@NonNull androidx.fragment.app.FragmentManager fragmentManager) {
            throw new RuntimeException("Require app version of FragmentManager");
        }

        public void setFragmentManager(@NonNull FragmentManager fragmentManager) {
            mFragmentManager = fragmentManager;
        }

        @Override
        public void setData(@Nullable HashMap<String, Object> data) {
            mData = data;
        }

        public void setCallbacks(@NonNull Callbacks callbacks) {
            mCallbacks = callbacks;
        }

        @Override
        public void show() {
            // The fragment cannot show itself without a manager, so build-time configuration must
            // reach this field first.
            if (mFragmentManager == null) {
                throw new RuntimeException("FragmentManager is not set yet");
            }
            try {
                // The tag is the class's simple name. CertificateUtil looks fragments up by that
                // same tag to detect a dialog already on screen.
                show(mFragmentManager, AlertFragment.class.getSimpleName());
            } catch (IllegalStateException e) {
                Log.e(TAG, "show AlertSupportFragment fail");
            }
        }
    }

    /**
     * Collects dialog settings fluently. Resource-id setters resolve strings right away through
     * the given context.
     */
    public static class Builder {
        private String mTitle;
        private CharSequence mMessage;
        private String mPositiveButton, mNegativeButton, mNeutralButton;
        /**
         * Defaults to REQUEST_CODE_NONE through the one-argument constructor, so no callbacks fire
         * unless a code is supplied.
         */
        private int mRequestCode;
        private boolean mCancellable = true;
        private HashMap<String, Object> mData;
        private Context mContext;
        private FragmentManager mAppFragmentManager;
        private androidx.fragment.app.FragmentManager mSupportFragmentManager;
        private Callbacks mCallbacks;

        public Builder(@NonNull Context context) {
            this(context, REQUEST_CODE_NONE);
        }

        public Builder(@NonNull Context context, int requestCode) {
            mContext = context;
            mRequestCode = requestCode;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setTitle(int resId) {
            mTitle = mContext.getString(resId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setPositiveButton(String text) {
            mPositiveButton = text;
            return this;
        }

        public Builder setPositiveButton(int resId) {
            mPositiveButton = mContext.getString(resId);
            return this;
        }

        public Builder setNegativeButton(String text) {
            mNegativeButton = text;
            return this;
        }

        public Builder setNegativeButton(int resId) {
            mNegativeButton = mContext.getString(resId);
            return this;
        }

        public Builder setNeutralButton(String text) {
            mNeutralButton = text;
            return this;
        }

        public Builder setNeutralButton(int resId) {
            mNeutralButton = mContext.getString(resId);
            return this;
        }

        public Builder setCancelable(boolean enabled) {
            mCancellable = enabled;
            return this;
        }

        public Builder setData(@NonNull HashMap<String, Object> data) {
            mData =  data;
            return this;
        }

        public Builder setCallBack(Callbacks callbacks) {
            mCallbacks = callbacks;
            return this;
        }

        /**
         * Each setFragmentManger overload clears the other field, so the last call wins and build
         * never sees both set.
         */
        public Builder setFragmentManger(androidx.fragment.app.FragmentManager fragmentManager) {
            mSupportFragmentManager = fragmentManager;
            mAppFragmentManager = null;
            return this;
        }

        public Builder setFragmentManger(FragmentManager fragmentManager) {
            mAppFragmentManager = fragmentManager;
            mSupportFragmentManager = null;
            return this;
        }

        public IAlertFragment build() {
            androidx.fragment.app.FragmentManager supportFragmentManager = null;
            // Exactly one FragmentManager must be set. Neither or both throws before any fragment
            // is created.
            if (mSupportFragmentManager == null && mAppFragmentManager == null) {
                throw new RuntimeException("need to set FragmentManager before build");
            } else if (mSupportFragmentManager != null && mAppFragmentManager != null) {
                throw new RuntimeException("FragmentManager is ambiguous");
            } else {
                supportFragmentManager = mSupportFragmentManager;
            }
            // Texts and flags go into the arguments Bundle, while callbacks and data are set as
            // fields, since a Bundle cannot hold arbitrary objects.
            Bundle args = getArgs(mRequestCode, mCancellable, mTitle, mMessage, mPositiveButton, mNegativeButton, mNeutralButton);
            AlertFragment fragment;

            fragment = new AlertFragment();
            fragment.setArguments(args);
            // Only the platform manager is forwarded, and show() requires it to be non-null.
            fragment.setFragmentManager(mAppFragmentManager);

            fragment.setData(mData);
            // Setting callbacks here satisfies the non-null check that onAttach performs later.
            fragment.setCallbacks(mCallbacks);
            return fragment;
        }
    }

    /**
     * The type returned by build, exposing only configuration and show.
     */
    public interface IAlertFragment {
        void setFragmentManager(@NonNull androidx.fragment.app.FragmentManager fragmentManager);
        void setFragmentManager(@NonNull FragmentManager fragmentManager);
        void setData(@Nullable HashMap<String, Object> data);
        void show();
    }

    /**
     * Null texts are stored as null keys. buildAlertDialog then treats a null button text as "no
     * button".
     */
    private static Bundle getArgs(int requestCode, boolean cancellable,
                                  String title, CharSequence message,
                                  String positiveButton, String negativeButton, String neutralButton) {

        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putBoolean(ARG_IS_CANCELLABLE, cancellable);
        args.putString(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButton);
        args.putString(ARG_NEGATIVE_BUTTON_TEXT, negativeButton);
        args.putString(ARG_NEUTRAL_BUTTON_TEXT, neutralButton);
        return args;
    }

    /**
     * Used when no DialogProvider supplies a dialog. The listeners capture requestCode, data and
     * callbacks at build time.
     */
    private static AlertDialog buildAlertDialog(Context context, Bundle args, HashMap<String, Object> data, int requestCode, Callbacks callbacks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(args.getString(ARG_TITLE));
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // Mirrors the cancellable flag onto the dialog itself. onCreateDialog applies it to the
        // fragment as well.
        builder.setCancelable(args.getBoolean(ARG_IS_CANCELLABLE, true));
        // A button is added only when its text is non-null, so a dialog with no button texts has
        // no buttons at all.
        if (args.getString(ARG_POSITIVE_BUTTON_TEXT) != null) {
            builder.setPositiveButton(args.getString(ARG_POSITIVE_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // A null callback fails the instanceof test, so a click then only closes the
                    // dialog.
                    if (callbacks instanceof ClickCallbacks) {
                        ((ClickCallbacks) callbacks).onDialogButtonClicked(requestCode, TYPE_POSITIVE, data);
                    }
                }
            });
        }
        if (args.getString(ARG_NEGATIVE_BUTTON_TEXT) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks instanceof ClickCallbacks) {
                        ((ClickCallbacks) callbacks).onDialogButtonClicked(requestCode, TYPE_NEGATIVE, data);
                    }
                }
            });
        }
        if (args.getString(ARG_NEUTRAL_BUTTON_TEXT) != null) {
            builder.setNeutralButton(args.getString(ARG_NEUTRAL_BUTTON_TEXT), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callbacks instanceof ClickCallbacks) {
                        ((ClickCallbacks) callbacks).onDialogButtonClicked(requestCode, TYPE_NEUTRAL, data);
                    }
                }
            });
        }

        return builder.create();
    }
}
