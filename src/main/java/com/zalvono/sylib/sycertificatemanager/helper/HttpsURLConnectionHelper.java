/*
 * Checks the server certificates of an already connected HttpsURLConnection against a
 * SynoTrustManager and a SynoHostnameVerifier, both of which signal failure by throwing. In
 * QuickConnect mode a trust or host failure is retried against the fingerprints cached in the
 * relay record for the qid. If the leaf's normalized SHA-256 fingerprint is missing from that
 * list, the record is refreshed once and checked again. A second miss goes to
 * handleCertificateHostNotMatch, which throws unless the certificate is already stored.
 */
package com.zalvono.sylib.sycertificatemanager.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateHostNotMatchException;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateUntrustedException;
import com.zalvono.sylib.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylib.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylib.sycertificatemanager.util.CertificateDataUtil;
import com.zalvono.sylib.syhttp3.relay.RelayManager;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Helper for verifying certificate of HttpsUrlConnection.
 */
public class HttpsURLConnectionHelper {

    /**
     * Verify certificate/host from storage manager.
     * If qid && quickConnect fingerprint not in dsExpectedFingerPrints, send fingerPrint to
     * relay server again and ask for get new dsExpectFingerPrints.
     *
     * @param context           context for obtain certificate storage manager
     * @param usingQuickConnect currently using qc or not
     * @param qid               qc id
     * @param connection        HttpsUrlConnection
     * @param trustManager      trustManager for verifying the certificates
     * @throws CertificateHostNotMatchException certificate host not match host
     * @throws CertificateUntrustedException    certificate is not trust
     */
    public static void verifyCertificate(@NonNull Context context,
                                         boolean usingQuickConnect,
                                         @NonNull String qid,
                                         @NonNull HttpsURLConnection connection,
                                         @NonNull SynoTrustManager trustManager) throws IOException {

        // Every check is skipped when there is no URL, when another hostname verifier is
        // installed, or when no server certificates are available; the method then returns without
        // error.
        if (connection.getURL() == null ||
                !(connection.getHostnameVerifier() instanceof SynoHostnameVerifier) ||
                connection.getServerCertificates() == null) {
            return;
        }

        // The cast relies on the instanceof test above, and the same verifier object is reused for
        // the host check and for the fingerprint fallback.
        final SynoHostnameVerifier hostnameVerifier = (SynoHostnameVerifier) connection.getHostnameVerifier();

        String host = connection.getURL().getHost();
        List<Certificate> certificateList = Arrays.asList(connection.getServerCertificates());

        // Only QuickConnect connections get the relay fallback; for other connections a failure
        // from verify propagates directly.
        if (usingQuickConnect) {
            try {
                verify(trustManager, hostnameVerifier, certificateList, host);
            } catch (CertificateUntrustedException | CertificateHostNotMatchException e) {

                // If there is no cached record, or its fingerprint list is missing or empty, there
                // is nothing to fall back on.
                RelayRecord record = RelayUtil.getRelayRecord(
                        RelayRecordKey.getInstance(context, qid, true));
                if (record == null ||
                        record.getDSExpectedFingerPrints() == null ||
                        record.getDSExpectedFingerPrints().size() <= 0) {

                    // The original trust or host exception is rethrown unchanged, so callers still
                    // get its CertificateItem.
                    throw e;
                } else {

                    // A normal return from here accepts the certificate even though the earlier
                    // check failed; a leaf whose fingerprint is in the cached list passes with no
                    // further trust or host check.
                    verifyQuickConnectFingerPrint(certificateList, record.getDSExpectedFingerPrints(),
                            hostnameVerifier, context,
                            qid);
                }
            }
        } else {
            verify(trustManager, hostnameVerifier, certificateList, host);
        }
    }

    /**
     * The trust check runs before the host check, so an untrusted chain is reported as
     * CertificateUntrustedException before any host mismatch is examined.
     */
    private static void verify(@NonNull SynoTrustManager trustManager,
                               @NonNull SynoHostnameVerifier hostnameVerifier,
                               @NonNull List<Certificate> certificateList,
                               String host) throws IOException {

        trustManager.verify(certificateList);
        hostnameVerifier.verify(host, certificateList);
    }


    /**
     * For qc mode, if the certificate fingerPrint is not among the expected ones,
     * ask the relay server for updated fingerPrints.
     *
     * @param certificateList      certificate list
     * @param dsExpectFingerPrints expect dsFingerPrints
     */
    private static void verifyQuickConnectFingerPrint(List<Certificate> certificateList,
                                                      @NonNull List<String> dsExpectFingerPrints,
                                                      @NonNull SynoHostnameVerifier hostnameVerifier,
                                                      @NonNull Context context,
                                                      @NonNull String qid) throws IOException {
        // Only the leaf is fingerprinted, and the cast assumes the connection returned X.509
        // certificates.
        X509Certificate certificate = (X509Certificate) certificateList.get(0);
        // Whitespace is stripped and letters are lowercased, so a value printed as "AB CD" becomes
        // "abcd" before the contains check.
        String fingerPrint = CertificateDataUtil.toSHA256String(certificate)
                .replaceAll("\\s", "")
                .toLowerCase();

        if (!dsExpectFingerPrints.contains(fingerPrint)) {
            updateDSExpectedFingerPrint(certificate, fingerPrint, hostnameVerifier, context, qid);
        }
    }

    // TODO: duplicated. move to helper
    private static void updateDSExpectedFingerPrint(@NonNull X509Certificate certificate,
                                                    @NonNull String fingerPrint,
                                                    @NonNull SynoHostnameVerifier hostnameVerifier,
                                                    @NonNull Context context,
                                                    @NonNull String qid) throws IOException {

        // With no cached record for this key there is nothing to refresh, so the mismatch handler
        // decides; it throws unless the certificate is already stored.
        RelayRecordKey key = RelayRecordKey.getInstance(context, qid, true);
        if (RelayUtil.getRelayRecord(key) == null) {
            hostnameVerifier.handleCertificateHostNotMatch(certificate);
            return;
        }

        // The refreshed record is cached before the check, so later connections see the new
        // fingerprints whether or not this certificate matches.
        RelayRecord newRecord = RelayManager.getInstance().updateRecordFingerPrint(key);
        RelayUtil.setRelayRecord(newRecord);

        List<String> dsExpectedFingerPrints = newRecord.getDSExpectedFingerPrints();

        // A null list or a second miss is treated as a host mismatch, with the same exemption for
        // stored certificates.
        if (dsExpectedFingerPrints == null ||
                !dsExpectedFingerPrints.contains(fingerPrint)) {

            hostnameVerifier.handleCertificateHostNotMatch(certificate);
        }
    }
}
