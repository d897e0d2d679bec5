package fnb.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * An RSA key pair of this device, kept in the app's "keypairs" preferences: the device's own
 * ({@link #getInstance(Context)}), with which the app links to the server and signs, or one of a
 * name (a fingerprint key). A pair is made when its public key is first handed out; until then
 * it has no private key.
 */
public final class KeyPairProvider {

    private static final String DEVICE = "device";
    private final SharedPreferences store;
    private final String name;

    private KeyPairProvider(Context context, String name) {
        this.store = context.getApplicationContext().getSharedPreferences("keypairs", Context.MODE_PRIVATE);
        this.name = name;
    }

    public static KeyPairProvider getInstance(Context context) {
        return getInstance(context, DEVICE);
    }

    public static KeyPairProvider getInstance(Context context, String name) {
        return new KeyPairProvider(context, String.valueOf(name));
    }

    /**
     * The public key (X.509), Base64 without line breaks; the pair is made when there is none.
     */
    public synchronized String getPublicKey(Context context) {
        if (!store.contains(name + ".public")) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                store.edit().putString(name + ".public", Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP))
                        .putString(name + ".private", Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP))
                        .commit();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return store.getString(name + ".public", null);
    }

    /**
     * The private key (PKCS#8), or null while the pair has not been made.
     */
    public synchronized byte[] getPrivateKey(Context context) {
        String key = store.getString(name + ".private", null);
        return key == null ? null : Base64.decode(key, Base64.NO_WRAP);
    }
}
