package com.zalvono.sylib.syhttp3.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvono.sylib.syhttp3.SyHttpClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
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
     * SHA-256 of the DER certificate, as "AB:01:..".
     */
    public static String toFingerprint(X509Certificate certificate) throws CertificateEncodingException {
        byte[] digest;
        try {
            digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
