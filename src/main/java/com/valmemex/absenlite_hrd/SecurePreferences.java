/*
 * Wraps a private SharedPreferences file so that every value is stored as Base64 of a random IV
 * followed by AES/CBC ciphertext. The key is the SHA-256 of the caller's secret joined with a
 * per-install random secret kept in a second file. Every screen must therefore pass the same
 * preference name and secret to read what another screen stored. put, getString and containsKey
 * all map the name through toKey first, so they agree on where an entry lives.
 */
package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The session store: a SharedPreferences file whose values are encrypted (AES) with a key made
 * from the given secret and a random secret of this install, so the app's code alone does not
 * open it. With encryptKeys the preference names are stored as hashes too.
 */
public class SecurePreferences {

    private final SharedPreferences preferences;
    private final SecretKeySpec key;
    private final boolean encryptKeys;

    public SecurePreferences(Context context, String preferenceName, String secureKey, boolean encryptKeys) {
        this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // SHA-256 yields 32 bytes, so the cipher runs as AES-256.
        this.key = new SecretKeySpec(sha256(secureKey + installSecret(context, preferenceName)), "AES");
        this.encryptKeys = encryptKeys;
    }

    public void put(String name, String value) {
        if (value == null) {
            // After removal, getString returns null and containsKey returns false for this name.
            preferences.edit().remove(toKey(name)).apply();
        } else {
            // apply() writes to disk in the background but updates the in-memory map at once, so a
            // getString right after sees the new value.
            preferences.edit().putString(toKey(name), encrypt(value)).apply();
        }
    }

    /** Returns null when nothing is stored under the name, or when it was stored with another key. */
    public String getString(String name) {
        String stored = preferences.getString(toKey(name), null);
        return stored == null ? null : decrypt(stored);
    }

    public boolean containsKey(String name) {
        // Checks only the stored name and does not decrypt, so it can be true while getString
        // returns null for an entry that cannot be decrypted.
        return preferences.contains(toKey(name));
    }

    public void clear() {
        preferences.edit().clear().apply();
    }

    /** Made once per install and kept in a private file of its own, which clear() leaves. */
    private static synchronized String installSecret(Context context, String preferenceName) {
        SharedPreferences store = context.getSharedPreferences(preferenceName + "-secret", Context.MODE_PRIVATE);
        String secret = store.getString("secret", null);
        // Only the first call for a preference name creates the secret; later calls and later runs
        // read the stored one.
        if (secret == null) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            secret = Base64.encodeToString(random, Base64.NO_WRAP);
            // commit() writes synchronously, so the secret is on disk before any value is
            // encrypted with it. The method is synchronized so that two first calls cannot make
            // different secrets.
            store.edit().putString("secret", secret).commit();
        }
        return secret;
    }

    private String toKey(String name) {
        if (!encryptKeys) {
            return name;
        }
        // The key bytes become a string of one char per byte and are put before the name before
        // hashing, so the same name maps to a different stored name under a different key. The
        // result is always 44 Base64 characters.
        byte[] salted = (new String(key.getEncoded(), StandardCharsets.ISO_8859_1) + name).getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(sha256(salted), Base64.NO_WRAP);
    }

    private String encrypt(String value) {
        try {
            // A fresh IV on every call, so the same value stored twice gives different stored
            // text.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Example: "abc" pads to one 16-byte block, the IV adds 16 more, and the 32 bytes
            // become 44 Base64 characters.
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decrypt(String stored) {
        try {
            byte[] in = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 bytes are the IV that encrypt wrote; the rest is the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure returns null instead of throwing, such as bad Base64, input shorter than
            // the IV, or bad padding.
            return null;
        }
    }

    private static byte[] sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            // Every Java platform must provide SHA-256, so this path is not expected; it is turned
            // into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
