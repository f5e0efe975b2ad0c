package com.ralravik.clientgs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;

import keystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class RanSecureStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Security.addProvider(new AndroidKeyStoreStandIn());
        prefs = context.getSharedPreferences("ran_signin", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() throws Exception {
        deleteKey();
        Security.removeProvider("AndroidKeyStore");
    }

    @Test
    public void writeThenReadGivesTheValueBackAndStoresNoClearText() {
        // The non-ASCII characters make the round trip depend on UTF-8 bytes rather than chars.
        String token = "eyJ.sign-in.é✓";
        assertTrue(RanSecureStore.write(context, token));

        assertEquals(token, RanSecureStore.read(context));
        String saved = prefs.getString("saved", null);
        // For this token the length check below works out to 12 + 17 + 16 = 45 bytes: 12 ASCII
        // characters, 2 bytes for é and 3 for ✓.
        assertFalse(saved.contains("sign-in"));
        // IV (12 bytes) + ciphertext + GCM tag (16 bytes)
        assertEquals(12 + token.getBytes(StandardCharsets.UTF_8).length + 16, Base64.decode(saved, Base64.NO_WRAP).length);
    }

    @Test
    public void deletedAndDamagedEntriesReadAsNull() {
        RanSecureStore.write(context, "token");
        RanSecureStore.delete(context);
        assertNull(RanSecureStore.read(context));

        RanSecureStore.write(context, "token");
        byte[] blob = Base64.decode(prefs.getString("saved", null), Base64.NO_WRAP);
        // Flips one bit of the last byte, which lies in the GCM tag, so decryption fails
        // authentication.
        blob[blob.length - 1] ^= 1;
        prefs.edit().putString("saved", Base64.encodeToString(blob, Base64.NO_WRAP)).commit();
        assertNull(RanSecureStore.read(context));
        // A damaged entry is removed on read, unlike the entry whose key is gone below, which is
        // kept.
        assertFalse("the damaged entry is dropped", prefs.contains("saved"));
    }

    @Test
    public void withTheKeyGoneTheEntryReadsAsNullAndStays() throws Exception {
        RanSecureStore.write(context, "token");
        // Deletes only the key: read can then not decrypt, yet the stored entry must stay.
        deleteKey();

        assertNull(RanSecureStore.read(context));
        assertTrue(prefs.contains("saved"));
    }

    private static void deleteKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must come before any entry call, or KeyStore throws a KeyStoreException.
        store.load(null);
        store.deleteEntry("ran_signin_v1");
    }
}
