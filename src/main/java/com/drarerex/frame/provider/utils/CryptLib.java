/*
 * Encrypts and decrypts strings with AES-GCM under one key per install. The constructor loads that
 * key from preferences, or makes and stores a new one. encrypt draws a fresh random IV on each
 * call and puts it before the cipher text. decrypt splits the IV back off and checks the
 * authentication tag against the key and associated data. Both calls must get the same associated
 * data.
 */
package com.drarerex.frame.provider.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.drarerex.frame.core.FrameApp;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM with associated data. The 256-bit key is made on first use and kept in the app's
 * preferences; the text form is Base64 of the 12-byte IV followed by the cipher text.
 */
public class CryptLib {

    private static final String PREFERENCES = "frame_crypt_lib";
    private static final String KEY_SECRET = "secret";
    /**
     * This is GCM's usual 96-bit nonce; decrypt reads exactly this many leading bytes as the IV.
     */
    private static final int IV_LENGTH = 12;
    /**
     * The full 128-bit tag makes the cipher text 16 bytes longer than the UTF-8 plain text.
     */
    private static final int TAG_BITS = 128;

    private final SecureRandom random = new SecureRandom();

    private final SecretKeySpec key;

    public CryptLib() {
        key = new SecretKeySpec(loadKey(), "AES");
    }

    private byte[] loadKey() {
        // Without FrameApp.instance there is no store, so a key is made for this object only and
        // is not saved.
        final SharedPreferences preferences = FrameApp.instance != null
                ? FrameApp.instance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) : null;
        final String stored = preferences != null ? preferences.getString(KEY_SECRET, null) : null;
        if (stored != null) {
            // The stored bytes are used as they are, and their length sets the AES key size.
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        // 32 random bytes give a 256-bit AES key.
        final byte[] secret = new byte[32];
        random.nextBytes(secret);
        if (preferences != null) {
            // apply writes in the background, and the key is returned for use at once.
            preferences.edit().putString(KEY_SECRET, Base64.encodeToString(secret, Base64.NO_WRAP)).apply();
        }
        return secret;
    }

    public String encrypt(String plainText, String associatedData) throws Exception {
        final byte[] iv = new byte[IV_LENGTH];
        // A new IV on each call, because GCM must never reuse an IV under the same key.
        random.nextBytes(iv);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        final byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // A 5-byte plain text gives 5 + 16 = 21 cipher bytes, so out holds 12 + 21 = 33 bytes
        // before Base64.
        final byte[] out = new byte[IV_LENGTH + cipherText.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(cipherText, 0, out, IV_LENGTH, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Throws when the text was not made with this key and associated data. */
    public String decrypt(String cipherText, String associatedData) throws Exception {
        final byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);
        final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the tag over the cipher text and associated data before it returns any
        // plain text.
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
