/*
 * Trust manager whose client and server checks return without throwing, so every chain passes; one
 * shared instance serves all callers and it lists no accepted issuers.
 */
package com.zalvono.sylib.syhttp3;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Accepts every certificate (certificate verification turned off).
 */
public class TrustAllCertsManager implements X509TrustManager {
    private static final TrustAllCertsManager sInstance = new TrustAllCertsManager();

    public static TrustAllCertsManager getInstance() {
        return sInstance;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // A fresh empty array, not null, as the interface expects.
        return new X509Certificate[0];
    }
}
