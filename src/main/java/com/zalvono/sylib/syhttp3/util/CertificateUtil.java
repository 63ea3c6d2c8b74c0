package com.zalvono.sylib.syhttp3.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.syhttp3.SyHttpClient;

import com.zalvono.sylib.sycertificatemanager.util.CertificateDataUtil;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

/**
 * Fingerprints of server certificates that the user accepted, per host, kept in the preferences
 * of the context given to SyHttpClient.setContext.
 */
public class CertificateUtil {

    private static SharedPreferences prefs() {
        return SyHttpClient.getContext().getSharedPreferences("certificate_fingerprints", Context.MODE_PRIVATE);
    }

    public static void putFingerprint(String host, String fingerprint) {
        prefs().edit().putString(host.toLowerCase(Locale.ROOT), fingerprint).apply();
    }

    /**
     * Null when none was accepted for the host.
     */
    public static String getFingerprint(String host) {
        return prefs().getString(host.toLowerCase(Locale.ROOT), null);
    }

    /**
     * The SHA-256 fingerprint of the certificate, as CertificateDataUtil writes it ("AB 01 ..").
     */
    public static String toFingerprint(X509Certificate certificate) throws CertificateException {
        try {
            return CertificateDataUtil.toSHA256String(certificate);
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }
}
