/*
 * Computes SHA-256 and SHA-1 fingerprints of an X.509 certificate's encoded form and formats them
 * as uppercase hex. The bytes are written in pairs separated by single spaces. Encoding and
 * algorithm failures are both rethrown as IOException.
 */
package com.zalvono.sylib.sycertificatemanager.util;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Locale;

public class CertificateDataUtil {

    public static String toSHA256String(X509Certificate x509Certificate) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA256");
            // The digest covers the bytes returned by getEncoded, so two certificates with the
            // same encoding give the same fingerprint.
            digest.update(x509Certificate.getEncoded());

            return byteArrayToHexString(digest.digest());
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public static String toSHA1String(X509Certificate x509Certificate) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            digest.update(x509Certificate.getEncoded());

            return byteArrayToHexString(digest.digest());
        } catch (CertificateEncodingException e) {
            throw new IOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Example: bytes 0x0A, 0xFF give "0A FF". 0x0A becomes 10, which is below 0x10, so '0' is
     * prepended to "A". The byte 0xFF is -1, which the mask turns into 255, written as "FF".
     */
    private static String byteArrayToHexString(byte[] byteArray) {
        final StringBuilder stringBuilder = new StringBuilder(2 * byteArray.length);

        for (byte byteElement : byteArray) {
            // Masking with 0xff turns a negative Java byte into its 0–255 value. Without it,
            // toHexString would print a sign-extended eight-digit value.
            int intVal = byteElement & 0xff;

            // A separator goes before every byte except the first, so there is no leading or
            // trailing space.
            if (stringBuilder.length() > 0) {
                stringBuilder.append(" ");
            }

            if (intVal < 0x10) {
                stringBuilder.append('0');
            }

            stringBuilder.append(Integer.toHexString(intVal).toUpperCase(Locale.ENGLISH));
        }
        return stringBuilder.toString();
    }
}
