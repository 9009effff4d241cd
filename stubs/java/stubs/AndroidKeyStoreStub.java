/*
 * Stand-in for the Android Keystore, which Robolectric lacks: a plain security Provider named
 * "AndroidKeyStore" that keeps secret keys in memory, used by tests and the start command so that
 * SecretBox can run. Keys are plain SecretKeySpec objects, usable with the default provider's
 * Cipher.
 */
package stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStub {
    public static final String NAME = "AndroidKeyStore";

    private record Entry(SecretKey key, Date created) {}

    private static final Map<String, Entry> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStub() {}

    /** The provider itself (a Provider is a Map, so it cannot carry the static clear()). */
    public static final class KeyStoreProvider extends Provider {
        private static final long serialVersionUID = 1L;

        public KeyStoreProvider() {
            super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
            put("KeyStore." + NAME, Store.class.getName());
            put("KeyGenerator.AES", AesGenerator.class.getName());
        }
    }

    /** Registers the provider (once; replaces one left by another class loader). */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == KeyStoreProvider.class) return;
        if (p != null) Security.removeProvider(NAME);
        Security.addProvider(new KeyStoreProvider());
    }

    /** Forgets every stored key. */
    public static void clear() { KEYS.clear(); }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) {
            Entry e = KEYS.get(alias);
            return e == null ? null : e.key();
        }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) {
            Entry e = KEYS.get(alias);
            return e == null ? null : e.created();
        }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey k)) throw new KeyStoreException("only secret keys are kept");
            KEYS.put(alias, new Entry(k, new Date()));
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("not supported");
        }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    /** AES generator taking any spec; reads getKeystoreAlias()/getKeySize() by reflection when present. */
    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) { if (r != null) random = r; }
        @Override protected void engineInit(int keysize, SecureRandom r) { bits = keysize; engineInit(r); }
        /**
         * Only the alias and key size are read from the spec. Purposes, block modes, paddings and
         * user-authentication settings are ignored, so the key works with any cipher mode. The
         * Android Keystore instead refuses any use that the generation spec did not authorize.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom r) throws InvalidAlgorithmParameterException {
            alias = call(spec, "getKeystoreAlias") instanceof String s ? s : null;
            bits = call(spec, "getKeySize") instanceof Integer n && n > 0 ? n : 256;
            if (bits != 128 && bits != 192 && bits != 256) throw new InvalidAlgorithmParameterException("AES key size " + bits);
            engineInit(r);
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] b = new byte[bits / 8];
            random.nextBytes(b);
            SecretKey key = new SecretKeySpec(b, "AES");
            if (alias != null) KEYS.put(alias, new Entry(key, new Date()));
            return key;
        }
        private static Object call(Object o, String method) {
            try { return o == null ? null : o.getClass().getMethod(method).invoke(o); } catch (ReflectiveOperationException e) { return null; }
        }
    }
}
