// Stand-in for the device's Android Keystore (Robolectric has none); NOT the real keystore.
// AndroidKeyStoreSpi: the KeyStore of the "AndroidKeyStore" provider; in-memory secret keys,
// loaded with load(null).
package stubs.keystore;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.SecretKey;

/**
 * Serves JCA KeyStore calls from the in-memory alias map in AndroidKeyStoreProvider that
 * AesKeyGeneratorSpi also fills, so every instance sees the same keys, and they are lost when the
 * JVM ends, unlike the device keystore, which keeps them across app runs; only secret keys are
 * held, and certificate entries are refused or give null.
 */
public final class AndroidKeyStoreSpi extends KeyStoreSpi {

    static final class Entry {
        final SecretKey key;
        final Date created = new Date();

        Entry(SecretKey key) {
            this.key = key;
        }
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
        // Nothing to read: the keys live in memory.
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the Android Keystore is not stored to a stream");
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        Entry e = AndroidKeyStoreProvider.KEYS.get(alias);
        return e == null ? null : e.key;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof SecretKey)) {
            throw new KeyStoreException("only secret keys in this stand-in");
        }
        AndroidKeyStoreProvider.KEYS.put(alias, new Entry((SecretKey) key));
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        throw new KeyStoreException("only secret keys in this stand-in");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        throw new KeyStoreException("only secret keys in this stand-in");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        AndroidKeyStoreProvider.KEYS.remove(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        Entry e = AndroidKeyStoreProvider.KEYS.get(alias);
        return e == null ? null : e.created;
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(AndroidKeyStoreProvider.KEYS.keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return AndroidKeyStoreProvider.KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
        return AndroidKeyStoreProvider.KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return null;
    }
}
