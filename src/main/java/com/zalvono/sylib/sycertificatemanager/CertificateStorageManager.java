/*
 * Persists trusted certificates as one JSON array string in private shared preferences.
 * getAllTrustedCertificateItems reads the whole list and save writes it back whole. Adding and
 * removing are synchronized read-modify-write cycles on the single instance, and duplicates are
 * decided by CertificateItem.equals, which compares SHA-256 fingerprint and address. The
 * certificate of the last HTTPS response sits in a static volatile field that is set and read
 * without the instance.
 */
package com.zalvono.sylib.sycertificatemanager;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the certificates the user chose to trust, each for the address it was met at, in the app's
 * preferences. Also holds the certificate of the latest HTTPS response.
 */
public class CertificateStorageManager {
    private static final String PREFS_NAME = "sycertificatemanager";
    private static final String KEY_TRUSTED = "trusted_certificates";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_COMMON_NAME = "common_name";
    private static final String KEY_AUTHORITY = "authority";
    private static final String KEY_EXPIRE_AT = "expire_at";
    private static final String KEY_SHA256 = "sha256";
    private static final String KEY_SHA1 = "sha1";

    /**
     * Created lazily by getInstance, and later calls ignore their context.
     */
    private static CertificateStorageManager sInstance;
    /**
     * Volatile so that a certificate set on a network thread is seen by the thread that reads it.
     */
    private static volatile X509Certificate sCurrentUsedX509Certificate;

    private final SharedPreferences mPrefs;

    private CertificateStorageManager(Context context) {
        // The application context keeps the singleton from holding on to an activity.
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized CertificateStorageManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CertificateStorageManager(context);
        }
        return sInstance;
    }

    public static X509Certificate getCurrentUsedX509Certificate() {
        return sCurrentUsedX509Certificate;
    }

    public static void setCurrentUsedX509Certificate(X509Certificate certificate) {
        sCurrentUsedX509Certificate = certificate;
    }

    /**
     * Told when the current certificate fails the trust or host check; nothing is kept.
     */
    public static void setIsLegalCertificate(boolean isLegal) {
    }

    public synchronized List<CertificateItem> getAllTrustedCertificateItems() {
        List<CertificateItem> items = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(mPrefs.getString(KEY_TRUSTED, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // save writes expire_at only for a non-null date, so a missing key reads back as
                // null. Other missing keys come back from optString as empty strings, and a field
                // saved as null ends up the same way, because JSONObject.put with null removes the
                // key.
                Date expireAt = o.has(KEY_EXPIRE_AT) ? new Date(o.getLong(KEY_EXPIRE_AT)) : null;
                items.add(new CertificateItem(o.optString(KEY_ADDRESS), o.optString(KEY_COMMON_NAME), o.optString(KEY_AUTHORITY),
                        expireAt, o.optString(KEY_SHA256), o.optString(KEY_SHA1)));
            }
        } catch (JSONException e) {
            // On malformed JSON the items parsed so far are returned.
            e.printStackTrace();
        }
        return items;
    }

    public boolean containCertificate(CertificateItem item) {
        return getAllTrustedCertificateItems().contains(item);
    }

    public synchronized void addTrustedCertificate(CertificateItem item) {
        List<CertificateItem> items = getAllTrustedCertificateItems();
        // The stored list is rewritten only when no equal item exists yet.
        if (!items.contains(item)) {
            items.add(item);
            save(items);
        }
    }

    public synchronized void removeTrustedCertificate(String sha256, String userInputAddress) {
        List<CertificateItem> items = getAllTrustedCertificateItems();
        // The probe needs only fingerprint and address because equals compares nothing else, and
        // remove drops the first equal entry.
        if (items.remove(new CertificateItem(userInputAddress, null, null, null, sha256, null))) {
            save(items);
        }
    }

    private void save(List<CertificateItem> items) {
        JSONArray array = new JSONArray();
        try {
            for (CertificateItem item : items) {
                JSONObject o = new JSONObject()
                        .put(KEY_ADDRESS, item.getUserInputAddress())
                        .put(KEY_COMMON_NAME, item.getCommonName())
                        .put(KEY_AUTHORITY, item.getAuthority())
                        .put(KEY_SHA256, item.getSha256())
                        .put(KEY_SHA1, item.getSha1());
                if (item.getExpireAt() != null) {
                    o.put(KEY_EXPIRE_AT, item.getExpireAt().getTime());
                }
                array.put(o);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees the new list.
        mPrefs.edit().putString(KEY_TRUSTED, array.toString()).apply();
    }
}
