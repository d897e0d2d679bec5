/*
 * Signs a challenge only after the platform fingerprint sensor accepts a finger. configure stores
 * a key name and challenge; authenticate then loads that key's stored private key, sets up an RSA
 * signature with it and hands it to the sensor as a crypto object. The sensor's callbacks are
 * mapped onto FingerprintCallback. The challenge is fed in and signed only after success. The
 * cancellation signal is shared between authenticate and cancel, so cancel stops the check that is
 * running.
 */
package fnb.fingerprint;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import fnb.security.KeyPairProvider;

/**
 * The platform's fingerprint sensor: a known finger unlocks the signature (SHA256withRSA) of the
 * challenge with the private key of the named key pair.
 */
public final class DefaultFingerprintAuthenticator implements FingerprintAuthenticator {

    private String key;
    private String challenge;
    private CancellationSignal cancellation;

    @Override
    public void configure(String key, String challenge) {
        this.key = key;
        // A null challenge becomes an empty string, so the success callback can always call
        // getBytes on it.
        this.challenge = challenge == null ? "" : challenge;
    }

    @Override
    public void authenticate(Activity activity, final FingerprintCallback callback) {
        final Signature signature;
        try {
            byte[] privateKey = KeyPairProvider.getInstance(activity, key).getPrivateKey(activity);
            // A pair whose public key was never requested has no private key, so this ends in
            // onInvalidKey without starting the sensor.
            if (privateKey == null) {
                callback.onInvalidKey();
                return;
            }
            signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
        } catch (Exception e) {
            callback.onInvalidKey();
            return;
        }
        // Each call makes a new signal, and cancel acts on the latest one.
        cancellation = new CancellationSignal();
        manager(activity).authenticate(new FingerprintManager.CryptoObject(signature), cancellation, 0,
                new FingerprintManager.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                        try {
                            Signature unlocked = result.getCryptoObject().getSignature();
                            // The data signed is the challenge as UTF-8 bytes; the result goes out
                            // as Base64 without line breaks.
                            unlocked.update(challenge.getBytes("UTF-8"));
                            callback.onAuthenticated(Base64.encodeToString(unlocked.sign(), Base64.NO_WRAP));
                        } catch (Exception e) {
                            callback.onError();
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        callback.onRetry();
                    }

                    @Override
                    public void onAuthenticationError(int code, CharSequence message) {
                        // A cancellation, including one from cancel(), ends silently; every other
                        // sensor error reports onError.
                        if (code != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                            callback.onError();
                        }
                    }
                }, null);
    }

    @Override
    public void cancel() {
        if (cancellation != null) {
            cancellation.cancel();
            // Clearing the field makes a second cancel do nothing.
            cancellation = null;
        }
    }

    @Override
    public boolean isAvailable(Activity activity) {
        FingerprintManager manager = manager(activity);
        return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
    }

    private static FingerprintManager manager(Context context) {
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }
}
