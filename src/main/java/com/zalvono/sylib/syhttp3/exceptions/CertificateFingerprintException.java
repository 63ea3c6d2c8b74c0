package com.zalvono.sylib.syhttp3.exceptions;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * A server's HTTPS certificate is not trusted and its fingerprint is not the one accepted for the
 * host (none yet, or the certificate changed): the user may accept the received one
 * (CertificateUtil.putFingerprint) and retry.
 */
public class CertificateFingerprintException extends SSLPeerUnverifiedException {
    private final String mReceivedFingerprint;
    private final String mHostname;

    public CertificateFingerprintException(String receivedFingerprint, String hostname) {
        super("Certificate of " + hostname + " is not trusted, fingerprint " + receivedFingerprint);
        mReceivedFingerprint = receivedFingerprint;
        mHostname = hostname;
    }

    public String getReceivedFingerprint() {
        return mReceivedFingerprint;
    }

    public String getHostname() {
        return mHostname;
    }
}
