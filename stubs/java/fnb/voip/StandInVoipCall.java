/*
 * Stand-in (stubs/): the VoIP stacks that PhoneService drives (the native PJSIP stack, the IAX
 * library, the platform's SIP) and the VoIP server they talk to do not run here. This is the plain
 * account the three stand-ins share. It registers, places, answers, rejects and hangs up calls and
 * takes DTMF, all in this process, and reports each event to the PhoneListener as a stack does.
 * Its peer* methods let a test or a run play the other end: ring in, answer, reject, hang up.
 */
package fnb.voip;

import android.content.Context;

import za.co.selvevo.connect.ghana.voip.PhoneListener;

public class StandInVoipCall implements VoipCall {
    /**
     * The stand-in's server is in this process: a round trip to it takes no time.
     */
    protected static final int LOCAL_LATENCY = 0;

    private static volatile StandInVoipCall latest;

    private final String host;
    private final String username;
    private final PhoneListener listener;

    private boolean started;
    private boolean registered;
    private int lastCallId;
    protected CallInfo call;
    protected boolean connected;
    private final StringBuilder digits = new StringBuilder();
    private int codec;
    private int jitterBuffer;
    private int micVolume;

    protected StandInVoipCall(String host, int port, String username, String password, PhoneListener listener) {
        this.host = host;
        this.username = username;
        this.listener = listener;
    }

    /**
     * The account started last, whose peer a test or a run plays.
     */
    public static StandInVoipCall latest() {
        return latest;
    }

    /**
     * The server takes any account that names it and a user.
     */
    @Override
    public synchronized int start(Context context, boolean register, int pingInterval) {
        if (host == null || host.length() == 0 || username == null || username.length() == 0) return -1;
        started = true;
        registered = register;
        latest = this;
        return 0;
    }

    protected CallInfo newCall(int id, String number) {
        return new CallInfo(number);
    }

    /**
     * One call at a time: while one is in progress, dialling places none.
     */
    @Override
    public synchronized CallInfo dial(String number) {
        if (!started || call != null) return null;
        call = newCall(++lastCallId, number);
        connected = false;
        listener.onRinging(this, call);
        return call;
    }

    @Override
    public synchronized void answer(CallInfo info) {
        if (info == null || info != call || connected) return;
        connected = true;
        listener.onAnswered(this, info);
    }

    @Override
    public synchronized void hangup(CallInfo info) {
        if (info != null && info == call) end();
    }

    @Override
    public void reject(CallInfo info) {
        hangup(info);
    }

    @Override
    public synchronized void sendDtmf(CallInfo info, String digit) {
        if (info != null && info == call && connected) digits.append(digit);
    }

    @Override
    public synchronized void ping() {
        if (registered) listener.onLatency(LOCAL_LATENCY);
    }

    @Override
    public synchronized void unregister() {
        registered = false;
    }

    @Override
    public synchronized void setCodec(int code) {
        codec = code;
    }

    @Override
    public synchronized void setJitterBuffer(int jitterBuffer) {
        this.jitterBuffer = jitterBuffer;
    }

    @Override
    public synchronized void setMicVolume(int volume) {
        micVolume = volume;
    }

    private void end() {
        CallInfo ended = call;
        call = null;
        connected = false;
        listener.onHangup(this, ended);
    }

    /**
     * The peer calls this account: it rings in unless the account is unregistered or busy.
     */
    public synchronized CallInfo peerRingsIn(String number) {
        if (!registered || call != null) return null;
        call = newCall(++lastCallId, number);
        connected = false;
        listener.onIncoming(this, call);
        return call;
    }

    public synchronized void peerAnswers() {
        answer(call);
    }

    /**
     * The peer turns down the call this account dialled, before answering it.
     */
    public synchronized void peerRejects() {
        if (call == null || connected) return;
        CallInfo rejected = call;
        call = null;
        listener.onRejected(this, rejected);
    }

    public synchronized void peerHangsUp() {
        if (call != null) end();
    }

    /**
     * The DTMF digits the peer has heard, in order.
     */
    public synchronized String peerDigits() {
        return digits.toString();
    }

    public synchronized boolean isRegistered() {
        return registered;
    }

    public synchronized int getCodec() {
        return codec;
    }

    public synchronized int getJitterBuffer() {
        return jitterBuffer;
    }

    public synchronized int getMicVolume() {
        return micVolume;
    }
}
