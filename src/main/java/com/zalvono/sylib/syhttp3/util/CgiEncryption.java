package com.zalvono.sylib.syhttp3.util;

import android.util.Base64;

import com.zalvono.sylib.syhttp3.tuple.BasicKeyValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;

/**
 * Encrypts request parameters (the login's account and password) with the server's RSA public key,
 * as the server's encryption info describes.
 */
public class CgiEncryption {
    private PublicKey mPublicKey;
    private String mCipherText;
    private String mCipherToken;
    private int mTimeBias;

    /**
     * Base64 (standard) of a DER X.509 SubjectPublicKeyInfo RSA key.
     */
    public void setPublicKeyFromB64PKCS(String key) throws GeneralSecurityException {
        byte[] der = Base64.decode(key, Base64.DEFAULT);
        mPublicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
    }

    /**
     * Name of the form field that carries the cipher text.
     */
    public void setCipherText(String name) {
        mCipherText = name;
    }

    /**
     * Name of the time token inside the encrypted form.
     */
    public void setCipherToken(String name) {
        mCipherToken = name;
    }

    /**
     * Server clock minus device clock, in seconds.
     */
    public void setTimeBias(int seconds) {
        mTimeBias = seconds;
    }

    /**
     * Encrypts "k1=v1&k2=v2&<cipher token>=<server time>" (URL-encoded UTF-8) with
     * RSA/ECB/PKCS1Padding; returns a new list holding one pair: the cipher text field and the
     * Base64 of the cipher bytes.
     */
    public List<BasicKeyValuePair> encryptFromParamList(List<BasicKeyValuePair> params)
            throws GeneralSecurityException, UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (BasicKeyValuePair param : params) {
            form.append(URLEncoder.encode(param.first, "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.second, "UTF-8")).append('&');
        }
        form.append(mCipherToken).append('=').append(System.currentTimeMillis() / 1000L + mTimeBias);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
        byte[] encrypted = cipher.doFinal(form.toString().getBytes(StandardCharsets.UTF_8));

        List<BasicKeyValuePair> result = new ArrayList<>();
        result.add(new BasicKeyValuePair(mCipherText, Base64.encodeToString(encrypted, Base64.NO_WRAP)));
        return result;
    }
}
