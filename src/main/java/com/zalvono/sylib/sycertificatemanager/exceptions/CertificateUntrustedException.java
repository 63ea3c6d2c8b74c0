/*
 * Signals a server certificate that failed the trust check and keeps its CertificateItem for
 * callers. It is a plain IOException, not an SSL exception type.
 */
package com.zalvono.sylib.sycertificatemanager.exceptions;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;

import java.io.IOException;

/**
 * Giving this exception when server's certificate is not trusted.
 */
public class CertificateUntrustedException extends IOException {

    /**
     * Set once in the constructor and returned unchanged by the getter.
     */
    private final CertificateItem mCertificateItem;

    public CertificateUntrustedException(CertificateItem certificateItem) {
        super("certificate is untrusted");
        mCertificateItem = certificateItem;
    }

    public CertificateItem getCertificateItem() {
        return mCertificateItem;
    }
}
