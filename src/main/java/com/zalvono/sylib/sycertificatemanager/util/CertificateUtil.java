/*
 * Turns certificate errors (host mismatch or untrusted certificate) into a user prompt. In the
 * foreground this is an alert dialog. In the background it is a notification. Both read the
 * CertificateItem carried by the exception and fill a template string with the certificate's
 * address and two link phrases. In the dialog version, those phrases get clickable spans that open
 * the certificate detail activity and a tutorial page. Accepting in the dialog stores the
 * certificate as trusted and then calls the caller's CallBack. Only one such dialog is shown at a
 * time, detected by the fragment tag AlertDialogHelper uses.
 */
package com.zalvono.sylib.sycertificatemanager.util;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.R;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateHostNotMatchException;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateUntrustedException;
import com.zalvono.sylib.sycertificatemanager.helper.NotificationHelper;
import com.zalvono.sylib.sycertificatemanager.model.NotificationAttribute;
import com.zalvono.sylib.sycertificatemanager.ui.activity.AbstractCertificateManageActivity;
import com.zalvono.sylib.sycertificatemanager.ui.span.CertificateSpan;
import com.zalvono.sylib.sycertificatemanager.ui.span.CertificateURLSpan;

import java.util.HashMap;

public class CertificateUtil {

    /**
     * Any value other than AlertDialogHelper's -1 makes the dialog report clicks. The actual
     * number has no other use here.
     */
    private static final int REQUEST_CODE = 9487;
    /**
     * The same id is passed to NotificationHelper on every background error.
     */
    private static final int NOTIFICATION_ID = 2541;
    /**
     * Opened by the span placed over the how-to phrase in the dialog message.
     */
    public static final String URL = "https://kb.example/tutorial/How_to_enable_HTTPS_and_create_a_certificate_signing_request";

    // for activity
    @MainThread
    public static void handleCertificateError(@NonNull Throwable throwable,
                                              @NonNull Activity activity,
                                              @Nullable CallBack callBack,
                                              Class<? extends AbstractCertificateManageActivity> cls) {

        // A finishing or destroyed activity gets no dialog and no callback.
        if (activity.isDestroyed() || activity.isFinishing()) {
            return;
        }

        // Other error types are ignored, so the CallBack is never called for them.
        if (throwable instanceof CertificateHostNotMatchException ||
                throwable instanceof CertificateUntrustedException) {
            showCertificateAlertDialogIfNecessary(activity, getCertificateItemFromError(throwable), callBack, cls);

        }
    }

    // for background
    public static void handleCertificateError(Throwable throwable,
                                              @NonNull Context context,
                                              @NonNull NotificationAttribute attribute) {

        // Unlike the activity variant, this path has no host lifecycle to check.
        if (throwable instanceof CertificateHostNotMatchException ||
                throwable instanceof CertificateUntrustedException) {
            showCertificateAlertNotification(context, getCertificateItemFromError(throwable), attribute);
        }
    }

    @Nullable
    private static CertificateItem getCertificateItemFromError(Throwable throwable) {
        // Returns null for any other throwable. The public callers filter types first, so null
        // here only comes from an exception carrying no item.
        return  throwable instanceof CertificateHostNotMatchException ?
                ((CertificateHostNotMatchException) throwable).getCertificateItem() :
                (throwable instanceof CertificateUntrustedException ?
                        ((CertificateUntrustedException) throwable).getCertificateItem() : null);
    }

    private static void showCertificateAlertDialogIfNecessary(@NonNull Activity activity,
                                                               @Nullable  CertificateItem certificateItem,
                                                               @Nullable  CallBack callBack,
                                                               Class<? extends AbstractCertificateManageActivity> cls) {
        // A missing certificate item means nothing can be trusted, and an existing dialog fragment
        // prevents stacking a second prompt.
        if (certificateItem == null || isDialogAlreadyShown(activity)) {
            return;
        }

        CharSequence message = getCertificateAlertMessage(activity, certificateItem, cls);
        // The spanned builder returns an empty string if building fails, for example when a link
        // phrase is not found. The plain version below is then used instead.
        if (message.length() == 0) {
            // Without the clickable labels the plain text still names the address.
            message = getCertificateAlertMessage(activity, certificateItem);
        }

        final CertificateStorageManager manager = CertificateStorageManager.getInstance(activity.getApplicationContext());

        // The dialog is not cancellable, so it closes only through the Accept or Cancel button. It
        // has no neutral button.
        new AlertDialogHelper.Builder(activity, REQUEST_CODE)
                .setTitle(R.string.str_certificate_not_trust_alert_subject)
                .setMessage(message)
                .setPositiveButton(R.string.str_certificate_accept)
                .setNegativeButton(R.string.str_cancel)
                .setCancelable(false)
                .setCallBack(new AlertDialogHelper.ClickCallbacks() {
                    @Override
                    public void onDialogButtonClicked(int requestCode, int which, @Nullable HashMap<String, Object> data) {
                        // Only positive and negative cases appear, matching the two buttons set
                        // above.
                        switch (which) {
                            case AlertDialogHelper.TYPE_POSITIVE: {
                                if (manager != null) {
                                    // The certificate is stored before trust() runs, so a retry
                                    // started from the callback can already see it as trusted.
                                    manager.addTrustedCertificate(certificateItem);
                                }
                                if (callBack != null) {
                                    callBack.trust();
                                }
                                break;
                            }
                            case AlertDialogHelper.TYPE_NEGATIVE: {
                                if (callBack != null) {
                                    callBack.unTrust();
                                }
                                break;
                            }
                        }
                    }
                })
                .setFragmentManger(activity.getFragmentManager())
                .build().show();
    }

    private static void showCertificateAlertNotification(Context context,
                                                         @Nullable CertificateItem certificateItem,
                                                         @NonNull NotificationAttribute attribute) {

        CharSequence sslTitle = context.getString(R.string.str_certificate_not_trust_alert_subject);
        // The notification gets the plain message, since it has no clickable spans. Auto-cancel
        // removes it when tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(sslTitle)
                .setContentText(getCertificateAlertMessage(context, certificateItem));

        // Zero means no icon was supplied. The builder is then left without a small icon.
        if (attribute.getSmallIcon() != 0) {
            builder.setSmallIcon(attribute.getSmallIcon());
        }

        // Without an intent, tapping the notification only dismisses it.
        if (attribute.getIntent() != null) {
            builder.setContentIntent(attribute.getIntent());
        }
        NotificationHelper.getInstance(context).showNotification(builder, NOTIFICATION_ID);
    }

    private static CharSequence getCertificateAlertMessage(Context context, @Nullable CertificateItem certificateItem) {

        // With no certificate, the generic SSL error string is used instead of the template.
        if (certificateItem == null) {
            return context.getString(R.string.error_ssl);
        }

        try {
            final String ip = certificateItem.getUserInputAddress();
            final String content = context.getString(R.string.str_android_certificate_not_trust_alert_content);
            final String viewCertificate = context.getString(R.string.str_view_certificate_detail);
            final String howToEnableHTTPS = context.getString(R.string.str_how_to_create_trusted_certificate);

            // Placeholders {0}, {1} and {2} receive the address and the two link phrases. A null
            // address makes String.replace throw, which lands in the catch and yields an empty
            // string.
            return content.replace("{0}", ip)
                    .replace("{1}", viewCertificate)
                    .replace("{2}", howToEnableHTTPS);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static CharSequence getCertificateAlertMessage(Activity activity,
                                                           @NonNull CertificateItem certificateItem,
                                                           Class<? extends AbstractCertificateManageActivity> cls) {

        // The application context resolves the strings, while the activity itself is handed to
        // CertificateSpan so it can start the detail screen.
        Context context = activity.getApplicationContext();
        final String ip = certificateItem.getUserInputAddress();

        try {
            final String content = context.getString(R.string.str_android_certificate_not_trust_alert_content);
            final String viewCertificate = context.getString(R.string.str_view_certificate_detail);
            final String howToEnableHTTPS = context.getString(R.string.str_how_to_create_trusted_certificate);

            String text = content.replace("{0}", ip)
                    .replace("{1}", viewCertificate)
                    .replace("{2}", howToEnableHTTPS);
            SpannableStringBuilder builder = new SpannableStringBuilder(text);

            // The span starts at the first occurrence of the phrase in the filled text. For
            // example, a phrase of length 4 found at index 12 covers 12 to 16. If the phrase is
            // missing, indexOf gives -1, setSpan throws, and the catch returns an empty string.
            int viewCertificateCIndex = text.indexOf(viewCertificate);
            int viewCertificateCEndIndex = viewCertificateCIndex + viewCertificate.length();
            CertificateSpan certificateSpan = new CertificateSpan(activity, cls, certificateItem);

            // Exclusive-exclusive keeps text inserted at either edge from joining the span.
            builder.setSpan(certificateSpan, viewCertificateCIndex, viewCertificateCEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            int howToEnableHTTPSIndex = text.indexOf(howToEnableHTTPS);
            int howToEnableHTTPSEndIndex = howToEnableHTTPSIndex + howToEnableHTTPS.length();
            // This span gets the application context rather than the activity.
            CertificateURLSpan certificateURLSpan = new CertificateURLSpan(URL, context);

            builder.setSpan(certificateURLSpan, howToEnableHTTPSIndex, howToEnableHTTPSEndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return builder;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Matches the tag AlertFragment.show uses. The fragment is retained, so it is still found
     * while the activity is being recreated.
     */
    private static boolean isDialogAlreadyShown(@NonNull Activity activity) {
        android.app.FragmentManager fragmentManager = activity.getFragmentManager();

        return fragmentManager != null &&
                fragmentManager.findFragmentByTag(AlertDialogHelper.AlertFragment.class.getSimpleName()) != null;
    }

    /**
     * trust: user trust the certificate
     * unTrust: user don't trust the certificate
     */
    public interface CallBack {

        /**
         * trust() runs after the certificate has been added to CertificateStorageManager.
         * unTrust() runs on Cancel, and neither is called for ignored error types.
         */
        void trust();
        void unTrust();
    }
}
