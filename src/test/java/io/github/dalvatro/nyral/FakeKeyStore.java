/*
 * Test helper: an in-memory "AndroidKeyStore" JCA provider (KeyStore + AES KeyGenerator), since
 * Robolectric has no Android Keystore. KeyStoreCrypto's AES/GCM cipher then runs on the JDK.
 */
package io.github.dalvatro.nyral;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class FakeKeyStore {
    /**
     * Shared by every Store and Gen instance and by all tests in the JVM; only engineDeleteEntry
     * removes anything from it.
     */
    static final ConcurrentHashMap<String, Key> KEYS = new ConcurrentHashMap<>();

    /**
     * Returns early once a provider with this name is registered, so repeated calls add only one.
     * addProvider puts it last in preference order, so lookups must name "AndroidKeyStore" to
     * reach it.
     */
    public static void install() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        // An anonymous subclass, because Provider's constructors are protected.
        Provider p = new Provider("AndroidKeyStore", "1.0", "test keystore") {};
        // The JCA creates these classes by name through reflection, so Store and Gen must stay
        // public with public no-argument constructors.
        p.put("KeyStore.AndroidKeyStore", Store.class.getName());
        p.put("KeyGenerator.AES", Gen.class.getName());
        Security.addProvider(p);
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public java.security.KeyStore.Entry engineGetEntry(String alias, java.security.KeyStore.ProtectionParameter p) {
            Key k = KEYS.get(alias);
            // Each stored key comes back wrapped as a SecretKeyEntry, so this store holds only
            // secret keys.
            return k == null ? null : new java.security.KeyStore.SecretKeyEntry((SecretKey) k);
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * Reports the current time on every call, since no creation time is kept.
         */
        @Override public Date engineGetCreationDate(String alias) { return new Date(); }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * The byte-array and certificate setters store nothing.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        /**
         * Every alias counts as a key entry, and none counts as a certificate entry.
         */
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        /**
         * Loading and storing do nothing, so KeyStore.load(null) succeeds and there is nothing to
         * persist.
         */
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class Gen extends KeyGeneratorSpi {
        /**
         * Used when the generator is initialized without a KeyGenParameterSpec. Because the field
         * lives on the generator, later keys from the same generator go under the last alias set.
         */
        private String alias = "default";
        @Override protected void engineInit(SecureRandom random) { }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Only the alias is read from the spec; purposes, block modes and key size are
            // ignored.
            if (params instanceof KeyGenParameterSpec) alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { }
        @Override protected SecretKey engineGenerateKey() {
            // Always 32 random bytes, a 256-bit AES key, whatever size was requested.
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            SecretKey k = new SecretKeySpec(b, "AES");
            // Replaces any key already stored under the alias.
            KEYS.put(alias, k);
            return k;
        }
    }
}
