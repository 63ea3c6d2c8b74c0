/*
 * Wraps the platform's default X509 trust manager, loaded once for all instances, and splits
 * server checking into two steps. During the handshake checkServerTrusted only records the auth
 * type and accepts the chain; afterwards verify runs the default check on the peer chain with that
 * auth type. On failure a shared static flag on CertificateStorageManager is cleared, and
 * CertificateUntrustedException is thrown unless the user's stored certificates already hold a
 * match for the typed address. verify therefore needs checkServerTrusted to have run first on the
 * same instance.
 */
package com.zalvono.sylib.sycertificatemanager.trustmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateUntrustedException;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SynoTrustManager implements X509TrustManager {
    private static final String TAG = SynoTrustManager.class.getSimpleName();

    /**
     * Shared by every instance; stays null when the factory cannot be set up, and verify then
     * returns without checking.
     */
    private static X509TrustManager mTrustManager;
    private CertificateStorageManager mCertificateStorageManager;
    private String mUserInputAddress;
    private String mAuthType;

    static {
        try {
            TrustManagerFactory trustManagerFactoty = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust anchors.
            trustManagerFactoty.init((KeyStore) null);
            mTrustManager = (X509TrustManager) trustManagerFactoty.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "NoSuchAlgorithmException: " + e.getMessage());
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStoreException: " + e.getMessage());
        }
    }

    public SynoTrustManager(Context context, String userInputAddress) {
        mCertificateStorageManager = CertificateStorageManager.getInstance(context);
        mUserInputAddress = userInputAddress;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // client certificates are not checked
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Nothing is thrown here, so the handshake goes on; the stored auth type is what verify
        // later feeds to the default check.
        mAuthType = authType;
    }

    public void verify(@NonNull List<Certificate> serverCertificateChain) throws
            CertificateUntrustedException {
        // With no default manager, no recorded auth type, an empty chain or a non-X509 leaf,
        // verify returns quietly and throws nothing.
        if (mTrustManager == null
                || TextUtils.isEmpty(mAuthType)
                || serverCertificateChain.isEmpty()
                || !(serverCertificateChain.get(0) instanceof X509Certificate)) {
            return;
        }

        // Non-X509 entries are dropped, so a chain of leaf, non-X509 entry and CA becomes a
        // two-element array with the leaf still first.
        List<X509Certificate> x509CertificateList = new ArrayList<>();
        for (Certificate certificate : serverCertificateChain) {
            if (certificate instanceof X509Certificate) {
                x509CertificateList.add((X509Certificate) certificate);
            }
        }
        X509Certificate[] x509Certificates = x509CertificateList.toArray(new X509Certificate[0]);

        CertificateItem item = new CertificateItem.Builder().parse(x509Certificates[0], mUserInputAddress).build();
        try {
            mTrustManager.checkServerTrusted(x509Certificates, mAuthType);
        } catch (CertificateException e) {
            // The flag is cleared even when a stored copy lets the connection through.
            CertificateStorageManager.setIsLegalCertificate(false);
            if (!mCertificateStorageManager.containCertificate(item)) {
                throw new CertificateUntrustedException(item);
            }
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }

}
