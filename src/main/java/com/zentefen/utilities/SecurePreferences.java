package com.zentefen.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The account's key-value storage, kept in the private "account" shared preferences. Values saved
 * with saveSecure are encrypted with AES-GCM under a key derived from the password with PBKDF2 and
 * a random salt made on first use; the others are stored as they are. A missing string, or a
 * secure one that cannot be decrypted, reads as "". Saving null removes the key.
 */
public class SecurePreferences {
    private static final String TAG = "SecurePreferences";
    private static final String PREFERENCES_NAME = "account";
    private static final String SALT_KEY = "SecurePreferences.salt";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    private final SharedPreferences mPreferences;
    private final char[] mPassword;
    private final boolean mHashKeys;
    private SecretKey mKey;

    /**
     * With hashKeys, every key is stored under a hash of its name, so the file does not show what
     * it holds.
     */
    public SecurePreferences(Context context, String password, boolean hashKeys) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        mPassword = password.toCharArray();
        mHashKeys = hashKeys;
    }

    public void save(String key, String value) {
        if (value == null) {
            mPreferences.edit().remove(storedKey(key)).apply();
        } else {
            mPreferences.edit().putString(storedKey(key), value).apply();
        }
    }

    public void save(String key, boolean value) {
        mPreferences.edit().putBoolean(storedKey(key), value).apply();
    }

    public void saveSecure(String key, String value) {
        if (value == null) {
            save(key, (String) null);
            return;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] stored = new byte[IV_BYTES + encrypted.length];
            System.arraycopy(iv, 0, stored, 0, IV_BYTES);
            System.arraycopy(encrypted, 0, stored, IV_BYTES, encrypted.length);
            save(key, Base64.encodeToString(stored, Base64.NO_WRAP));
        } catch (GeneralSecurityException e) {
            // Nothing readable is left behind, so the key reads as missing.
            Log.e(TAG, "saveSecure " + key, e);
            save(key, (String) null);
        }
    }

    public String get(String key) {
        return mPreferences.getString(storedKey(key), "");
    }

    public String getSecure(String key) {
        String stored = get(key);
        if (stored.isEmpty()) {
            return "";
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
            return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // A value saved under another password, or altered, cannot be read back.
            Log.w(TAG, "getSecure " + key + " " + e);
            return "";
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(storedKey(key), defaultValue);
    }

    /**
     * Derived once, on the first secure read or write, because PBKDF2 is slow on purpose.
     */
    private synchronized SecretKey getKey() throws GeneralSecurityException {
        if (mKey == null) {
            String salt = get(SALT_KEY);
            if (salt.isEmpty()) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                salt = Base64.encodeToString(bytes, Base64.NO_WRAP);
                save(SALT_KEY, salt);
            }
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            PBEKeySpec spec = new PBEKeySpec(mPassword, Base64.decode(salt, Base64.NO_WRAP), ITERATIONS, KEY_BITS);
            mKey = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            spec.clearPassword();
        }
        return mKey;
    }

    private String storedKey(String key) {
        if (!mHashKeys) {
            return key;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (GeneralSecurityException e) {
            // SHA-256 is always present; this keeps the key usable if it is not.
            Log.w(TAG, "storedKey " + e);
            return key;
        }
    }
}
