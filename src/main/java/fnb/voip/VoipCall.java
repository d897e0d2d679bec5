package fnb.voip;

import android.content.Context;

/**
 * A VoIP stack's account with a server: it registers, places and takes calls, and carries the
 * audio settings. PhoneService holds one at a time and reaches every call through it.
 */
public interface VoipCall {

    /**
     * Opens the account on the server, registering it when asked. Returns 0 when it is up.
     */
    int start(Context context, boolean register, int pingInterval);

    /**
     * Places a call to the number and returns the call, or null when none could be placed.
     */
    CallInfo dial(String number);

    void answer(CallInfo info);

    void hangup(CallInfo info);

    void reject(CallInfo info);

    void sendDtmf(CallInfo info, String digit);

    /**
     * Keeps the link to the server alive and measures it.
     */
    void ping();

    void unregister();

    void setCodec(int code);

    void setJitterBuffer(int jitterBuffer);

    void setMicVolume(int volume);
}
