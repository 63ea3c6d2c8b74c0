/*
 * Checks server chains first with the system trust manager of the syapi package. Only the instance
 * made with acceptFingerprint true falls back, on failure, to comparing the leaf certificate's
 * fingerprint with the one stored for the peer host. The host comes from a socket's handshake
 * session or from an SSL engine; the two-argument check passes none, so the fallback never applies
 * there. Client checks and accepted issuers go straight to the system manager.
 */
package com.zalvono.sylib.syhttp3;

import com.zalvono.sylib.syhttp3.util.CertificateUtil;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the certificates that the system's CAs trust and, when asked to, also a certificate whose
 * fingerprint the user accepted for the peer host (CertificateUtil).
 */
public class VerifyCertsManager extends X509ExtendedTrustManager {
    /**
     * Two immutable shared instances; getInstance picks one, and callers never construct this
     * class.
     */
    private static final VerifyCertsManager sSystemOnly = new VerifyCertsManager(false);
    private static final VerifyCertsManager sWithFingerprints = new VerifyCertsManager(true);

    private final boolean mAcceptFingerprint;

    private VerifyCertsManager(boolean acceptFingerprint) {
        mAcceptFingerprint = acceptFingerprint;
    }

    public static VerifyCertsManager getInstance(boolean acceptFingerprint) {
        return acceptFingerprint ? sWithFingerprints : sSystemOnly;
    }

    private static X509TrustManager system() {
        // Fully qualified because that class has the same simple name as this one.
        return com.zalvono.sylib.syapi.webapi.net.VerifyCertsManager.getInstance();
    }

    private void check(X509Certificate[] chain, String authType, String host) throws CertificateException {
        try {
            system().checkServerTrusted(chain, authType);
        } catch (CertificateException e) {
            // Rethrows the system error unless all of these hold: the fallback is enabled, the
            // host is known, a leaf is present, and its SHA-256 fingerprint equals the stored one.
            // With nothing stored, getFingerprint gives null and equals fails; toFingerprint may
            // itself throw a CertificateException.
            if (!mAcceptFingerprint || host == null || chain.length == 0
                    || !CertificateUtil.toFingerprint(chain[0]).equals(CertificateUtil.getFingerprint(host))) {
                throw e;
            }
        }
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        check(chain, authType, null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        // A plain Socket has no handshake session, and getHandshakeSession may give null; either
        // way the host is null and only the system check counts.
        SSLSession session = socket instanceof SSLSocket ? ((SSLSocket) socket).getHandshakeSession() : null;
        check(chain, authType, session != null ? session.getPeerHost() : null);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        check(chain, authType, engine.getPeerHost());
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        system().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
        system().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
        system().checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return system().getAcceptedIssuers();
    }
}
