/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric lacks. It is no keystore of
 * hardware: its secret keys live in this process's memory. Tests and the example install it
 * as a device has it, with Security.addProvider(new AndroidKeyStoreStandIn()), and remove it
 * afterwards.
 */
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    /** The keys by alias; static, as the device's outlive one KeyStore instance. */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** The secret-key entries, with what RanSecureStore uses: load, getEntry, deleteEntry. */
    public static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}

        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * The creation date is always null in this stub; the real AndroidKeyStore gives the date
         * the key was made.
         */
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public Enumeration<String> engineAliases() { throw unsupported(); }
        /**
         * Setting a key entry throws in this stub, whereas the real AndroidKeyStore can import a
         * key given with KeyProtection parameters.
         */
        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw unsupported(); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw unsupported(); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw unsupported(); }
        @Override public void engineStore(OutputStream out, char[] password) { throw unsupported(); }

        private static UnsupportedOperationException unsupported() {
            return new UnsupportedOperationException("not used by this project");
        }
    }

    /** AES keys made as the KeyGenParameterSpec asks, kept under its alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }

        @Override protected SecretKey engineGenerateKey() {
            byte[] raw = new byte[spec.getKeySize() / 8];
            new SecureRandom().nextBytes(raw);
            // The key here is a plain SecretKeySpec that returns its raw bytes from getEncoded and
            // ignores the spec's purposes, modes and paddings; a real AndroidKeyStore key exposes
            // no key material and enforces them.
            SecretKey key = new SecretKeySpec(raw, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
