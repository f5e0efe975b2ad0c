package com.ralravik.clientgs.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Keeps one saved sign-in string in SharedPreferences, encrypted with an
 * AES-GCM key held in the AndroidKeyStore. The stored blob is the IV
 * followed by the ciphertext, Base64 encoded.
 */
public final class RanSecureStore {
    private static final String PREFS = "ran_signin";
    private static final String KEY_ALIAS = "ran_signin_v1";
    private static final String ENTRY = "saved";
    private static final int TAG_BITS = 128;
    /**
     * read() assumes the blob starts with exactly this many IV bytes, as written by write().
     */
    private static final int IV_BYTES = 12;

    private RanSecureStore() {}

    /** The saved value, or null when there is none. */
    public static String read(Context context) {
        try {
            String sealed = prefs(context).getString(ENTRY, null);
            if (sealed == null) return null;
            // Malformed Base64 throws into the catch below, which deletes the entry.
            byte[] blob = Base64.decode(sealed, Base64.NO_WRAP);
            // A blob no longer than the IV holds no ciphertext, so it counts as nothing saved.
            if (blob.length <= IV_BYTES) return null;
            SecretKey key = existingKey();
            // With the key gone, the entry is left in place and read as absent.
            if (key == null) return null;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key,
                new GCMParameterSpec(TAG_BITS, blob, 0, IV_BYTES));
            byte[] clear = cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
            return new String(clear, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // an entry that cannot be decrypted is dropped
            delete(context);
            return null;
        }
    }

    /** True only once the value is committed to disk. */
    public static boolean write(Context context, String token) {
        try {
            SecretKey key = existingKey();
            // The key is created on the first write and reused under KEY_ALIAS after that.
            if (key == null) key = newKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // no IV of our own: GCM must never repeat one under a key, so
            // the cipher generates it
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = cipher.getIV();
            byte[] body = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
            // prepending the IV keeps the blob self-contained
            byte[] blob = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, blob, 0, iv.length);
            System.arraycopy(body, 0, blob, iv.length, body.length);
            // commit() is used rather than apply() so the result reports whether the value reached
            // disk.
            return prefs(context).edit()
                .putString(ENTRY, Base64.encodeToString(blob, Base64.NO_WRAP))
                .commit();
        } catch (Exception e) {
            return false;
        }
    }

    public static void delete(Context context) {
        try {
            // commit() makes the removal happen before this returns. Failures are ignored.
            prefs(context).edit().remove(ENTRY).commit();
        } catch (Exception ignored) {
        }
    }

    private static SharedPreferences prefs(Context context) {
        // The application context keeps the preferences from holding on to an Activity.
        return context.getApplicationContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static SecretKey existingKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        KeyStore.Entry entry = store.getEntry(KEY_ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        return null;
    }

    private static SecretKey newKey() throws Exception {
        KeyGenerator gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // These parameters must match the "AES/GCM/NoPadding" transformation, or the keystore
        // rejects cipher.init.
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return gen.generateKey();
    }
}
