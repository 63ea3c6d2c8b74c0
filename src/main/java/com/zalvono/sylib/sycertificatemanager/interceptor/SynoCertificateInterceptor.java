/*
 * Verifies server certificates for okhttp3 requests after each response arrives. Either
 * constructor installs a SynoHostnameVerifier whose session check always returns true, plus a TLS
 * socket factory built on a SynoTrustManager; intercept then runs the trust and host checks itself
 * on the peer chain. When the user address's host is a QuickConnect ID, a failure is retried
 * against the relay record's expected fingerprints, which are refreshed once from the relay
 * manager. On failure the response is closed and the exception rethrown.
 */
package com.zalvono.sylib.sycertificatemanager.interceptor;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zalvono.sylib.data.SynoURL;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateHostNotMatchException;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateUntrustedException;
import com.zalvono.sylib.sycertificatemanager.hostverifier.SynoHostnameVerifier;
import com.zalvono.sylib.sycertificatemanager.trustmanager.SynoTrustManager;
import com.zalvono.sylib.sycertificatemanager.util.CertificateDataUtil;
import com.zalvono.sylib.syhttp3.SyHttpClient;
import com.zalvono.sylib.syhttp3.relay.RelayManager;
import com.zalvono.sylib.syhttp3.relay.RelayRecord;
import com.zalvono.sylib.syhttp3.relay.RelayRecordKey;
import com.zalvono.sylib.syhttp3.relay.utils.RelayUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import okhttp3.Handshake;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor for getting Certificate or checking certificate host with okhttp3.
 */
public class SynoCertificateInterceptor implements Interceptor {
    private Context mContext;

    private String mUserInputAddress;

    /**
     * Assigned inside getSocketFactory, so it is set once either constructor finishes, even when
     * building the socket factory fails.
     */
    private SynoTrustManager mTrustManager;
    private SynoHostnameVerifier mHostnameVerifier;

    private boolean mUsingQuickConnect;
    /**
     * Non-empty only when the host of the user address is a QuickConnect ID; mUsingQuickConnect is
     * derived from it.
     */
    private String mQid;

    /**
     * When true, each HTTPS response with a non-empty peer chain publishes its leaf certificate to
     * CertificateStorageManager; the default is true.
     */
    private boolean mUpdateCurrentX509Certificate = true;

    /**
     * The socket factory step creates mTrustManager, which intercept needs, and the QuickConnect
     * state is set last from the stored address.
     */
    public SynoCertificateInterceptor(@NonNull SyHttpClient syClient, @NonNull Context context, @NonNull String userInputAddress) {
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;

        mHostnameVerifier = new SynoHostnameVerifier(mContext, mUserInputAddress);
        syClient.setHostnameVerifier(mHostnameVerifier);
        setSSlSocketFactory(syClient);

        initQuickConnectIDIfNecessary();
    }

    public SynoCertificateInterceptor(@NonNull OkHttpClient.Builder builder, @NonNull Context context, @NonNull String userInputAddress) {
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;

        mHostnameVerifier = new SynoHostnameVerifier(mContext, mUserInputAddress);
        builder.hostnameVerifier(mHostnameVerifier);
        setSSlSocketFactory(builder);

        initQuickConnectIDIfNecessary();
    }

    /**
     * Takes effect from the next intercept call, because intercept copies the flag once at its
     * start.
     */
    public void setUpdateCurrentX509Certificate(boolean update) {
        mUpdateCurrentX509Certificate = update;
    }

    private void initQuickConnectIDIfNecessary() {
        mQid = getQuickConnectId();
        mUsingQuickConnect = !TextUtils.isEmpty(mQid);
    }

    /**
     * if mUserInputAddress is quickConnect id, return it,otherwise, return empty string
     *
     * @return String QuickConnectId
     */
    private String getQuickConnectId() {
        // A malformed address falls through to the empty string, which turns QuickConnect mode
        // off.
        try {
            String host = new SynoURL(mUserInputAddress).getHost();
            if (RelayUtil.isQuickConnectId(host)) {
                return host;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void setSSlSocketFactory(SyHttpClient syClient) {
        SSLSocketFactory sslSocketFactory = getSocketFactory();
        if (sslSocketFactory != null) {
            syClient.setSslSocketFactory(sslSocketFactory);
        }
    }

    private void setSSlSocketFactory(OkHttpClient.Builder builder) {
        SSLSocketFactory sslSocketFactory = getSocketFactory();
        if (sslSocketFactory != null) {
            builder.sslSocketFactory(sslSocketFactory);
        }
    }

    private SSLSocketFactory getSocketFactory() {
        mTrustManager = new SynoTrustManager(mContext, mUserInputAddress);

        SSLContext sslContent = null;
        // If SSLContext creation or init throws, null is returned and the caller leaves the
        // client's existing factory in place.
        try {
            sslContent = SSLContext.getInstance("TLS");
            sslContent.init(
                    null,
                    new TrustManager[]{mTrustManager},
                    new SecureRandom());
            return sslContent.getSocketFactory();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Interceptor method for verify certificates from given certificate's response
     *
     * @param chain chain which contains certificate and host to be verify
     * @return Response from server
     * @throws IOException exception
     */
    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();

        // Both flags are read once before the network call, so a setter call during the request
        // does not change how this request is handled.
        final boolean autoHandle = mUpdateCurrentX509Certificate;
        final boolean qc = mUsingQuickConnect;
        boolean isHttps = request.url().isHttps();
        String hostname = request.url().host();

        // The request is sent before any check, so verification works on the handshake of a
        // response already received.
        Response response = chain.proceed(request);
        Handshake handshake = response.handshake();

        // Plain HTTP, a missing handshake or an empty peer chain returns the response without any
        // check.
        if (isHttps && handshake != null) {
            List<Certificate> certificateList = handshake.peerCertificates();
            if (certificateList != null && certificateList.size() != 0) {

                // The leaf is published before verification, so it is recorded even when the
                // checks below reject it.
                if (autoHandle) {
                    setCurrentX509Certificate(certificateList);
                }

                try {
                    if (qc) {
                        try {
                            verify(certificateList, hostname);
                        } catch (CertificateUntrustedException | CertificateHostNotMatchException e) {

                            // If there is no cached record for the qid, or its fingerprint list is
                            // missing or empty, the original exception is rethrown.
                            RelayRecord record = RelayUtil.getRelayRecord(
                                    RelayRecordKey.getInstance(mContext, mQid, true));
                            if (record == null ||
                                    record.getDSExpectedFingerPrints() == null ||
                                    record.getDSExpectedFingerPrints().size() <= 0) {
                                throw e;
                            } else {
                                // A normal return accepts the response; a leaf whose normalized
                                // fingerprint is in the cached list passes without further checks.
                                verifyQuickConnectFingerPrint(certificateList, record.getDSExpectedFingerPrints());
                            }
                        }
                    } else {
                        verify(certificateList, hostname);
                    }
                } catch (IOException | RuntimeException e) {
                    response.close();
                    throw e;
                }
            }
        }
        return response;
    }

    /**
     * Verify certificateList with real host.
     * It will call trustManager and hostnameVerifier to verify certificate
     *
     * @param certificateList list contains certificate for verifying. index 0 represents to "this"
     *                        certificate in testing
     * @param host            host for verifying certificate
     * @throws CertificateHostNotMatchException certificate host not match host
     * @throws CertificateUntrustedException    certificate is not trust
     */
    private void verify(@NonNull List<Certificate> certificateList, String host) throws IOException {

        // The trust check runs before the host check, so an untrusted chain reports
        // CertificateUntrustedException first.
        mTrustManager.verify(certificateList);
        mHostnameVerifier.verify(host, certificateList);
    }

    /**
     * Set current x509certificate to CertificateStorageManager.<br>
     * If list's size < 1, setCurrentUsedX509Certificate will not set.
     *
     * @param certificateList chain represents certificate for server
     */
    private void setCurrentX509Certificate(@NonNull List<Certificate> certificateList) {

        // An empty list leaves the stored current certificate unchanged.
        if (certificateList.size() < 1) return;

        final X509Certificate x509Certificate = (X509Certificate) certificateList.get(0);
        CertificateStorageManager.setCurrentUsedX509Certificate(x509Certificate);
    }

    /**
     * For qc mode, if the certificate fingerPrint is not among the expected ones,
     * ask the relay server for updated fingerPrints.
     *
     * @param certificateList      certificate chain list
     * @param dsExpectFingerPrints list of expected dsFingerPrints
     */
    private void verifyQuickConnectFingerPrint(
            @NonNull List<Certificate> certificateList,
            @NonNull List<String> dsExpectFingerPrints) throws IOException {

        X509Certificate certificate = (X509Certificate) certificateList.get(0);
        // Whitespace is removed and letters lowercased, so "AB CD" becomes "abcd" before the
        // lookup.
        String fingerPrint = CertificateDataUtil.toSHA256String(certificate)
                .replaceAll("\\s", "")
                .toLowerCase();

        if (!dsExpectFingerPrints.contains(fingerPrint)) {
            updateDSExpectedFingerPrint(certificate, fingerPrint);
        }
    }

    // TODO: duplicated. move to helper
    private void updateDSExpectedFingerPrint(@NonNull X509Certificate certificate,
                                             @NonNull String fingerPrint) throws IOException {

        // Without a cached record for this qid there is nothing to refresh, so the host-mismatch
        // handler decides; it throws unless the certificate is already stored.
        RelayRecordKey key = RelayRecordKey.getInstance(mContext, mQid, true);
        if (RelayUtil.getRelayRecord(key) == null) {
            mHostnameVerifier.handleCertificateHostNotMatch(certificate);
            return;
        }

        // The refreshed record is cached before the check, so later requests use it whether or not
        // this certificate matches.
        RelayRecord newRecord = RelayManager.getInstance().updateRecordFingerPrint(key);
        RelayUtil.setRelayRecord(newRecord);

        List<String> dsExpectedFingerPrints = newRecord.getDSExpectedFingerPrints();

        // A null list or a second miss falls back to the host-mismatch handler.
        if (dsExpectedFingerPrints == null ||
                !dsExpectedFingerPrints.contains(fingerPrint)) {

            mHostnameVerifier.handleCertificateHostNotMatch(certificate);
        }
    }
}
