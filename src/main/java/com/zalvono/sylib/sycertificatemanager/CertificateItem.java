/*
 * Holds a certificate's display fields and two fingerprints together with the address it was met
 * at. Builder.parse reads them from an X509Certificate and build fixes them into an item. Identity
 * rests only on the SHA-256 fingerprint and the address, so CertificateStorageManager can find,
 * de-duplicate and remove entries with a probe item whose other fields are null.
 */
package com.zalvono.sylib.sycertificatemanager;

import com.zalvono.sylib.sycertificatemanager.util.CertificateDataUtil;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Objects;

import javax.security.auth.x500.X500Principal;

/**
 * A server certificate as the manager shows and keeps it, with the address the user typed when it
 * was met. Two items are equal when they hold the same certificate (SHA-256) for the same address.
 */
public class CertificateItem {
    private final String mUserInputAddress;
    private final String mCommonName;
    private final String mAuthority;
    private final Date mExpireAt;
    private final String mSha256;
    private final String mSha1;

    /**
     * Package-private: outside code gets items from Builder, while the storage manager rebuilds
     * them from saved JSON.
     */
    CertificateItem(String userInputAddress, String commonName, String authority, Date expireAt, String sha256, String sha1) {
        mUserInputAddress = userInputAddress;
        mCommonName = commonName;
        mAuthority = authority;
        mExpireAt = expireAt;
        mSha256 = sha256;
        mSha1 = sha1;
    }

    public String getUserInputAddress() {
        return mUserInputAddress;
    }

    /** The subject's common name. */
    public String getCommonName() {
        return mCommonName;
    }

    /** The issuer's common name. */
    public String getAuthority() {
        return mAuthority;
    }

    public Date getExpireAt() {
        return mExpireAt;
    }

    /** Fingerprints as spaced upper-case hex, see CertificateDataUtil. */
    public String getSha256() {
        return mSha256;
    }

    public String getSha1() {
        return mSha1;
    }

    /**
     * Common name, authority, expiry and SHA-1 are ignored here, and two items for the same
     * certificate at different addresses are different entries.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CertificateItem)) {
            return false;
        }
        CertificateItem other = (CertificateItem) o;
        return Objects.equals(mSha256, other.mSha256) && Objects.equals(mUserInputAddress, other.mUserInputAddress);
    }

    /**
     * Uses the same two fields as equals, so equal items also hash alike in sets and maps.
     */
    @Override
    public int hashCode() {
        return Objects.hash(mSha256, mUserInputAddress);
    }

    public static class Builder {
        private String mUserInputAddress;
        private String mCommonName;
        private String mAuthority;
        private Date mExpireAt;
        /**
         * These start empty so that, if fingerprinting throws IOException in parse, build yields
         * empty strings rather than null.
         */
        private String mSha256 = "";
        private String mSha1 = "";

        /**
         * Must run before build, or every field except the fingerprints is null.
         */
        public Builder parse(X509Certificate certificate, String userInputAddress) {
            mUserInputAddress = userInputAddress;
            mCommonName = commonName(certificate.getSubjectX500Principal());
            mAuthority = commonName(certificate.getIssuerX500Principal());
            mExpireAt = certificate.getNotAfter();
            try {
                mSha256 = CertificateDataUtil.toSHA256String(certificate);
                mSha1 = CertificateDataUtil.toSHA1String(certificate);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        public CertificateItem build() {
            return new CertificateItem(mUserInputAddress, mCommonName, mAuthority, mExpireAt, mSha256, mSha1);
        }

        /** The CN of a distinguished name, or the whole name when it has none. */
        private static String commonName(X500Principal principal) {
            // The RFC 2253 form writes a comma inside a value as backslash-comma, which the split
            // below skips. For example, CN=a\,b,O=X splits into CN=a\,b and O=X, and the first CN
            // part yields a,b once the backslash escapes are undone.
            String name = principal.getName(X500Principal.RFC2253);
            for (String part : name.split("(?<!\\\\),")) {
                if (part.regionMatches(true, 0, "CN=", 0, 3)) {
                    return part.substring(3).replaceAll("\\\\(.)", "$1");
                }
            }
            return name;
        }
    }
}
