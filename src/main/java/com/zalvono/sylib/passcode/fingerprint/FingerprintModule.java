/*
 * Manages an AES key in the Android Keystore and a cipher initialized with it, for fingerprint
 * authentication. One process-wide instance, reached through get, creates and caches on first use
 * the fingerprint and keyguard services, the keystore, a key generator and an AES/CBC/PKCS7
 * cipher. getCipher loads the keystore, looks up the key under one fixed alias and initializes the
 * cipher for encryption. When the key is absent or initialization throws, it creates a new key and
 * tries once more.
 */
package com.zalvono.sylib.passcode.fingerprint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintModule {
    /**
     * Alias used both when generating the key and when looking it up, so the two lookups and
     * creation must agree on it.
     */
    private static final String KEY_NAME = "synology_passcode";
    /**
     * The stored context is always the application context taken in get, so the static field does
     * not hold an activity.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile FingerprintModule INSTANCE = null;

    /**
     * The context argument is used only on the first call; later calls return the cached instance
     * and ignore it.
     */
    public static FingerprintModule get(Context context) {
        // Double-checked locking: the volatile field plus the second null check inside the lock
        // make concurrent first calls build a single instance.
        if (INSTANCE == null) {
            synchronized (FingerprintModule.class) {
                if (INSTANCE == null) {
                    INSTANCE = new FingerprintModule(context.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    private final Context mContext;
    private KeyguardManager mKeyguardManager;
    private FingerprintManager mFingerprintManager;
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mCipher;

    private FingerprintModule(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintManager getFingerprintManager() {
        if (mFingerprintManager == null) {
            mFingerprintManager = mContext.getSystemService(FingerprintManager.class);
        }
        return mFingerprintManager;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public KeyguardManager getKeyguardManager() {
        if (mKeyguardManager == null) {
            mKeyguardManager = mContext.getSystemService(KeyguardManager.class);
        }
        return mKeyguardManager;
    }

    public KeyStore getKeystore() {
        try {
            if (mKeyStore == null) {
                // The store is not loaded here; initCipher and createKey call load(null) before
                // using it.
                mKeyStore = KeyStore.getInstance("AndroidKeyStore");
            }
        } catch (KeyStoreException e) {
            throw new RuntimeException("Failed to get an instance of KeyStore", e);
        }
        return mKeyStore;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public KeyGenerator getKeyGenerator() {
        try {
            if (mKeyGenerator == null) {
                mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
        }
        return mKeyGenerator;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Nullable
    Cipher getCipher() {
        try {
            if (mCipher == null) {
                // This transformation matches the block mode and padding the key is restricted to
                // in createKey, which lets init accept the key.
                mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                        + KeyProperties.BLOCK_MODE_CBC + "/"
                        + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            }
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get an instance of Cipher", e);
        }
        // The same cached Cipher is reinitialized on every call, so callers share one object; null
        // means no usable key could be set up even after regenerating it.
        return initCipher(mCipher) ? mCipher : null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(@NonNull Cipher cipher) {
        return initCipher(cipher, true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher(@NonNull Cipher cipher, boolean retryIfFailed) {
        try {
            get(mContext).getKeystore().load(null);
            // retryIfFailed is passed down, so on the first pass a missing key is already created
            // inside getKeyStoreKey before init is tried.
            SecretKey key = getKeyStoreKey(retryIfFailed);
            if (key != null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Trace: if init throws on the first pass, the key is recreated and initCipher runs again
        // with false, which neither creates a key nor retries, so there are at most two init
        // attempts.
        if (retryIfFailed) {
            try {
                createKey();
                return initCipher(cipher, false);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void createKey() {
        try {
            get(mContext).getKeystore().load(null);
        } catch (NoSuchAlgorithmException | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }

        KeyGenParameterSpec keyGenSpec = new KeyGenParameterSpec.Builder(KEY_NAME,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .build();
        try {
            get(mContext).getKeyGenerator().init(keyGenSpec);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }

        get(mContext).getKeyGenerator().generateKey();
    }

    @Nullable
    private SecretKey getKeyStoreKey(boolean retryIfFailed) {
        SecretKey secretKey = null;

        try {
            KeyStore keyStore = get(mContext).getKeystore();
            // A missing alias or any exception during lookup leaves secretKey null, since
            // exceptions are swallowed here.
            if (keyStore.containsAlias(KEY_NAME)) {
                secretKey = (SecretKey) keyStore.getKey(KEY_NAME, null);
            }
        } catch (Exception e) {
        }

        // With retry, a null key triggers one createKey and a second lookup without retry; if
        // creation throws, null is returned.
        if (retryIfFailed && secretKey == null) {
            try {
                createKey();
                return getKeyStoreKey(false);
            } catch (Exception e) {
            }
        }

        return secretKey;
    }
}
