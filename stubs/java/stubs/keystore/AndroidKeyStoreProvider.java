// Stand-in for the device's Android Keystore (Robolectric has none); NOT the real keystore.
// AndroidKeyStoreProvider: a JCA provider named "AndroidKeyStore" with a KeyStore of in-memory
// secret keys and an AES KeyGenerator that takes a KeyGenParameterSpec and keeps the key under
// the spec's alias. The host registers it (register()); the app code does not.
package stubs.keystore;

import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** The keys of the device, by alias (kept while the JVM runs, as a device keeps them). */
    static final Map<String, AndroidKeyStoreSpi.Entry> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "Stand-in for the Android Keystore");
        put("KeyStore." + NAME, AndroidKeyStoreSpi.class.getName());
        put("KeyGenerator.AES", AesKeyGeneratorSpi.class.getName());
    }

    /**
     * Puts the provider in place, once; a copy left by another class loader (another Robolectric
     * sandbox) is replaced.
     */
    public static synchronized void register() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == AndroidKeyStoreProvider.class) {
            return;
        }
        Security.removeProvider(NAME);
        AndroidKeyStoreProvider p = new AndroidKeyStoreProvider();
        Security.addProvider(p);
    }
}
