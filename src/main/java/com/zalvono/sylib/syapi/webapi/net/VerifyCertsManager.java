/*
 * Lazily creates one shared X509 trust manager that hands every certificate check to the
 * platform's default trust manager. The delegate is looked up once, in the private constructor. If
 * that lookup fails, the field stays null: client and server checks then reject every chain with a
 * CertificateException, and getAcceptedIssuers returns an empty array.
 */
package com.zalvono.sylib.syapi.webapi.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VerifyCertsManager implements X509TrustManager {

    private X509TrustManager mTrustManager = null;

    //region implementation Singleton
    private static volatile VerifyCertsManager sInstance = null;

    private VerifyCertsManager() {
        if (null == mTrustManager) {
            try {
                TrustManagerFactory tmFactory = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the default system trust store.
                tmFactory.init((KeyStore) null);

                // Takes the first manager the factory returns and casts it to X509TrustManager.
                mTrustManager = (X509TrustManager) tmFactory.getTrustManagers()[0];
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
            }
        }
    }

    public static VerifyCertsManager getInstance() {
        // sInstance is volatile and is checked again inside the lock, so threads racing on the
        // first call create only one instance.
        if (null == sInstance) {
            synchronized (VerifyCertsManager.class) {
                if (null == sInstance) {
                    sInstance = new VerifyCertsManager();
                }
            }
        }

        return sInstance;
    }
    //endregion implementation Singleton

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (null == mTrustManager) {
            // without a default trust manager nothing can be verified
            throw new CertificateException("No trust manager available");
        }
        mTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {

        if (null == mTrustManager) {
            // without a default trust manager nothing can be verified
            throw new CertificateException("No trust manager available");
        }
        mTrustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {

        if (null != mTrustManager) {
            return mTrustManager.getAcceptedIssuers();
        }

        return new X509Certificate[0];
    }
}
