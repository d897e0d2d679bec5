package fnb.fingerprint;

/**
 * What a fingerprint check ends in.
 */
public interface FingerprintCallback {

    /** The finger was known: the challenge signed with the key, Base64. */
    void onAuthenticated(String signature);

    /** The finger was not known; another try may follow. */
    void onRetry();

    /** The sensor gave up or the check was cancelled. */
    void onError();

    /** The key is not on this device (it was never paired). */
    void onInvalidKey();
}
