package com.zalvono.sylib.sycertificatemanager.hostverifier;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zalvono.sylib.sycertificatemanager.CertificateItem;
import com.zalvono.sylib.sycertificatemanager.CertificateStorageManager;
import com.zalvono.sylib.sycertificatemanager.exceptions.CertificateHostNotMatchException;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

import org.apache.http.conn.ssl.StrictHostnameVerifier;

/**
 * HostnameVerifier for generating HostnameVerified and UnverifiedCertificate of SyHttpClient.
 */
public class SynoHostnameVerifier implements HostnameVerifier {

    private Context mContext;

    // use verify method of StrictHostnameVerifier
    private StrictHostnameVerifier mHostnameVerifier = new StrictHostnameVerifier();

    private String mUserInputAddress;

    public SynoHostnameVerifier(Context context, String userInputAddress) {
        mContext = context.getApplicationContext();
        mUserInputAddress = userInputAddress;
    }

    // the actual check is done later through verify(String, List)
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }

    /**
     * verify certificateList with hostname, if both does not match,
     * check whether the certificate is already in certificate storage manager,
     * and if not, throw CertificateHostNotMatchException
     *
     * @param hostname      host for verifying
     * @param certificates  list contains host's certificate
     * @throws CertificateHostNotMatchException certificate host not match host
     */
    public void verify(String hostname, @NonNull List<Certificate> certificates)
            throws CertificateHostNotMatchException {

        if (certificates.size() == 0) {
            return;
        }

        X509Certificate certificate = (X509Certificate) certificates.get(0);

        try {
            mHostnameVerifier.verify(hostname, certificate);
        } catch (SSLException e) {
            handleCertificateHostNotMatch(certificate);
        }
    }

    /**
     * 1. set isLegal parameter to CertificateStorageManger to false
     * 2.check whether certificate already exists in storage
     * 3.if already exists, do nothing, if is't not, throw CertificateHostNotMatchException
     *
     * @param certificate certificate which not match and verify
     * @throws CertificateHostNotMatchException certificateHostNotMatchException
     */
    public void handleCertificateHostNotMatch(X509Certificate certificate)
            throws CertificateHostNotMatchException {

        CertificateStorageManager storageManager = CertificateStorageManager.getInstance(mContext);

        //cert does not match the host, mark it as not legal
        CertificateStorageManager.setIsLegalCertificate(false);

        //wrap cert to result
        CertificateItem certificateItem = new CertificateItem.Builder().parse(certificate, mUserInputAddress).build();

        if (!storageManager.containCertificate(certificateItem)) {

            throw new CertificateHostNotMatchException(certificateItem);
        }
    }
}
