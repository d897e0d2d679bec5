package fnb.fingerprint;

import android.app.Activity;

/**
 * Checks a fingerprint and, when it is known, signs a challenge with a key of this device.
 */
public interface FingerprintAuthenticator {

    void configure(String key, String challenge);

    void authenticate(Activity activity, FingerprintCallback callback);

    void cancel();

    boolean isAvailable(Activity activity);
}
