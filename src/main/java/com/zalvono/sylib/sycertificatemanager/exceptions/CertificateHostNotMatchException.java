/*
 * Carries the CertificateItem of a server certificate whose host check failed. It is an
 * SSLPeerUnverifiedException subtype, so code that catches that SSL type also receives it.
 */
package com.zalvono.sylib.sycertificatemanager.exceptions;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Giving this exception when certificate and connect host does not match.
 */
public class CertificateHostNotMatchException extends SSLPeerUnverifiedException {

    /**
     * Set once in the constructor; callers read it through getCertificateItem to learn which
     * certificate was rejected.
     */
    private final CertificateItem mCertificateItem;

    public CertificateHostNotMatchException(CertificateItem certificateItem) {
        super("certificate not match connect host");
        mCertificateItem = certificateItem;
    }

    public CertificateItem getCertificateItem() {
        return mCertificateItem;
    }
}
