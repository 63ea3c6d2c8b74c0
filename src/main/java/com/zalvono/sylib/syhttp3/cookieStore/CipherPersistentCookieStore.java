/*
 * Encrypts each cookie entry with one AES-128 key per process before the base store writes it to
 * its own "cipher_cookies" preferences. The key is created on first construction and kept Base64
 * in separate private preferences. encode and decode are the hooks the base class calls on write
 * and read; when decode returns null, the base store's load drops that entry.
 */
package com.zalvono.sylib.syhttp3.cookieStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PersistentCookieStore whose entries are stored AES-GCM encrypted, with a key made on first
 * use and kept in the app's private preferences (a file of its own).
 */
public class CipherPersistentCookieStore extends PersistentCookieStore {
    /**
     * 96-bit GCM nonce, drawn fresh for every encode and stored in front of the cipher text.
     */
    private static final int IV_LENGTH = 12;
    /**
     * Shared by all instances and set once under the class lock, so concurrent constructors create
     * a single key.
     */
    private static SecretKey sKey;

    public CipherPersistentCookieStore(Context context) {
        super(context, "cipher_cookies");
        synchronized (CipherPersistentCookieStore.class) {
            if (sKey == null) {
                SharedPreferences prefs = context.getSharedPreferences("cipher_cookies_key", Context.MODE_PRIVATE);
                String key = prefs.getString("key", null);
                if (key == null) {
                    byte[] bytes = new byte[16];
                    new SecureRandom().nextBytes(bytes);
                    key = Base64.encodeToString(bytes, Base64.NO_WRAP);
                    // commit writes synchronously, so the key is on disk before any entry is
                    // encrypted with it.
                    prefs.edit().putString("key", key).commit();
                }
                sKey = new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES");
            }
        }
    }

    /**
     * Base64 of the IV followed by the cipher text.
     */
    @Override
    protected String encode(String entry) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sKey, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(entry.getBytes(StandardCharsets.UTF_8));
            // Layout: 12 IV bytes, the cipher text, then the 16-byte tag that GCM appends; a
            // 40-byte entry gives 68 bytes, which is 92 Base64 characters.
            byte[] all = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, all, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, all, IV_LENGTH, encrypted.length);
            return Base64.encodeToString(all, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected String decode(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read back from the first 12 bytes; a wrong key, altered text or bad Base64
            // ends in the catch and gives null.
            cipher.init(Cipher.DECRYPT_MODE, sKey, new GCMParameterSpec(128, in, 0, IV_LENGTH));
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }
}
