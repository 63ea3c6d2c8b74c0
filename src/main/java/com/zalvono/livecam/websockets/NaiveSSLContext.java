/*
 * Builds SSLContext instances whose only trust manager accepts every client and server certificate
 * chain. Each getInstance overload looks up a context for the protocol, optionally from a given
 * provider, and hands it to init, which installs NaiveTrustManager. A lookup failure is thrown as
 * a checked exception, while a failed init becomes a RuntimeException.
 */
package com.zalvono.livecam.websockets;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class NaiveSSLContext {

    private NaiveSSLContext() {
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol);
        return init(context);
    }

    public static SSLContext getInstance(String protocol, Provider provider)
            throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    public static SSLContext getInstance(String protocol, String provider)
            throws NoSuchAlgorithmException, NoSuchProviderException {
        SSLContext context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    private static SSLContext init(SSLContext context) {
        try {
            // Null key managers and a null SecureRandom let the platform use its defaults.
            context.init(null, new TrustManager[]{new NaiveTrustManager()}, null);
        }
        catch (KeyManagementException e) {
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }

        return context;
    }

    /**
     * Both checks return without throwing, and that is how an X509TrustManager accepts a chain.
     */
    private static class NaiveTrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
