/*
 * Runs a long-lived Android service that owns a single VoIP call object and drives it from start
 * intents, a binder and broadcast receivers. Numbered commands in start intents become task
 * objects queued on a one-thread executor, so register, dial, answer, hangup, mute and DTMF
 * requests run one at a time in arrival order. connect builds the call object and stores it in
 * currentCall; every other operation reads that reference and does nothing while it is null. The
 * call backend reports back through onIncomingCall, onCallAnswered, endCall and rejectOutgoing,
 * which update the shared currentCallInfo and incoming state, drive the ringtone, ring-back sound
 * and timers, and broadcast UI and tracking events.
 */
package za.co.selvevo.connect.ghana.voip;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.util.Action;
import za.co.selvevo.connect.ghana.util.ActionNames;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.ThreadPools;
import fnb.audio.AudioDevice;
import fnb.voip.VolumeConverter;
import fnb.voip.AndroidSipVoipCall;
import fnb.voip.CallInfo;
import fnb.voip.IaxVoipCall;
import fnb.voip.VoipCall;
import za.co.selvevo.connect.sip.PJSIP;
import za.co.selvevo.connect.sip.PJSIPCall;

/**
 * Tasks, receivers, listeners and the binder are all constructed with this service instance and
 * call back into its package-private methods rather than touching the call object directly.
 */
public class PhoneService extends Service {
    private static final String TAG = PhoneService.class.getSimpleName();

        /**
         * Set back to zero before each register request (commands 100 and 102).
         */
        public int connectAttempts = 0;

        Ringtone ringtone;
        SoundPool soundPool = new SoundPool(5, AudioManager.STREAM_VOICE_CALL, 0);
        int ringSoundId;
        int ringStreamId;
        
        /**
         * These references are read from the command thread, timer threads and callback paths.
         * currentCallInfo is the active call leg that answer, hangup, reject and DTMF pass to the
         * call object.
         */
        AtomicReference<VoipCall> currentCall = new AtomicReference<VoipCall>();
        AtomicReference<CallInfo> currentCallInfo = new AtomicReference<CallInfo>();

        /**
         * Picks the INCOMING or OUTGOING event names in onCallAnswered and endCall; onIncomingCall
         * sets it to true and dial sets it to false.
         */
        boolean incoming = false;

        /**
         * pingTimer is scheduled by connect after a successful start and qualityTimer by
         * onCallAnswered. A cancelled Timer cannot be rescheduled, so each restart creates a new
         * one.
         */
        Timer pingTimer, qualityTimer;

        @Override
        public void onCreate() {
                super.onCreate();
                
                // The ringtone may be null when no default ringtone is available, which is why it
                // is null-checked before play and in stopRingtone.
                ringtone = RingtoneManager.getRingtone(PhoneService.this, RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE));
                
                // This releases and replaces the pool created at field initialisation, routing
                // ring-back through the voice-call stream with a single active stream.
                soundPool.release();
                soundPool = new SoundPool(1, AudioManager.STREAM_VOICE_CALL, 0);
                ringSoundId = soundPool.load(this, R.raw.ringout, 1);
                
                // One receiver is registered under three filters, one per settings action. A
                // single unregisterReceiver call in onDestroy removes all three registrations.
                registerReceiver(actionReceiver, new Action.Filter(ActionNames.AUDIO_CODEC));
                registerReceiver(actionReceiver, new Action.Filter(ActionNames.AUDIO_JITTERBUFFER));
                registerReceiver(actionReceiver, new Action.Filter(ActionNames.AUDIO_MIC_VOLUME));
                registerReceiver(eventReceiver, new Event.Filter(BroadcastActions.PHONE_RESET));
        }

        @Override
        public void onDestroy() {
                super.onDestroy();

                // The timers are cancelled first so that no ping or quality sample runs against a
                // call that is being shut down.
                if (pingTimer != null) pingTimer.cancel();
                if (qualityTimer != null) qualityTimer.cancel();

                // Clearing the reference first means commands still running see no call. Shutdown
                // is queued behind any task already on the command thread, which ends once its
                // queue has run.
                VoipCall call = currentCall.getAndSet(null);
                if (call != null) executor.submit(new ShutdownTask(this, call));
                executor.shutdown();

                unregisterReceiver(actionReceiver);
                unregisterReceiver(eventReceiver);

                // This frees the ring-back sample loaded in onCreate, then the pool itself.
                soundPool.unload(ringSoundId);
                soundPool.release();

                // PHONE_STOPPED is sent last, after the call, receivers and sound resources have
                // been released.
                sendBroadcast(new Event(BroadcastActions.PHONE_STOPPED));
        }

        @Override
        public void onStart(Intent intent, int startId) {
                super.onStart(intent, startId);
        }

        /**
         * With one worker thread, tasks never overlap. For example, a dial submitted right after a
         * register only runs once the registration task has returned.
         */
        final ExecutorService executor = Executors.newFixedThreadPool(1);

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {

                if (intent != null) {
                        // A missing "command" extra gives 0, which matches no case, so nothing is
                        // queued. A null intent, as on a sticky restart, also queues nothing.
                        int command = intent.getIntExtra("command", 0);

                        String host, username, password, digit, msisdn;
                        int port;

                        switch (command) {
                        case 100:
                                host = intent.getStringExtra("host");
                                // When the intent carries no port, 4569 is used.
                                port = intent.getIntExtra("port", 4569);
                                username = intent.getStringExtra("username");
                                password = intent.getStringExtra("password");

                                // reset
                                connectAttempts = 0;
                                executor.submit(new RegisterTask(this, host, port, username, password));
                                break;
                        case 101:
                                executor.submit(new UnregisterTask(this));
                                break;
                        case 102:

                                host = intent.getStringExtra("host");
                                port = intent.getIntExtra("port", 4569);
                                username = intent.getStringExtra("username");
                                password = intent.getStringExtra("password");
                                msisdn = intent.getStringExtra("msisdn");

                                // reset
                                connectAttempts = 0;
                                executor.submit(new RegisterAndCallTask(this, host, port, username, password, msisdn));
                                break;
                        case 103:
                                // The destination may be null; dial ignores null or empty numbers.
                                String destination = intent.getStringExtra("msisdn");
                                executor.submit(new DialTask(this, destination));
                                break;
                        case 104:
                                executor.submit(new AnswerCallTask(this));
                                break;
                        case 105:
                                executor.submit(new HangupCallTask(this));
                                break;
                        case 106:
                                executor.submit(new MuteTask(this));
                                break;
                        case 107:
                                digit = intent.getStringExtra("digit");
                                executor.submit(new DtmfTask(this, digit));
                                break;
                        }
                }

                // The superclass result decides how the system restarts the service if its process
                // is killed.
                return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
                // Every client receives the same binder instance, created along with the service.
                return binder;
        }

        private BroadcastReceiver actionReceiver = new PhoneSettingsReceiver(this);

        private BroadcastReceiver eventReceiver = new PhoneResetReceiver(this);

        IBinder binder = new PhoneBinder(this);

        /**
         * Returns 0 when the call object starts successfully and -1 when no object was built or
         * start returned anything other than 0. On success it also starts the ping timer.
         */
        int connect(String host, int port, String username, String password, boolean register) {
                Protocol protocol = Protocol.PJSIP;
                WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                if (protocol == Protocol.IAX2 && wifiManager.isWifiEnabled()) {
                        WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                        if (connectionInfo != null && "wmobilec".equalsIgnoreCase(connectionInfo.getSSID())) {
                                port = 4571;
                        }
                }

                // The ping interval in milliseconds comes from a template property. Only all-digit
                // text is accepted, so "30000" gives 30000, while "30s", "-5" or a missing value
                // fall back to 15000. Note that "0" passes the check, and Timer rejects a zero
                // period with IllegalArgumentException; a digit run beyond int range makes
                // parseInt throw NumberFormatException.
                String interval = ((FNBZone) getApplicationContext()).getTemplateHandler().getProperty("voip.signal.ping.interval");
                int pingInterval;
                if (interval != null && interval.matches("[0-9]+")) {
                        pingInterval = Integer.parseInt(interval);
                } else {
                        pingInterval = 15000;
                }

                VoipCall call = null;
                switch (protocol) {
                case IAX2: {
                        SharedPreferences preferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
                        AudioCodec codec = AudioCodec.forValue(preferences.getInt("codec", AudioCodec.GSM.code));
                        int jitterBuffer = preferences.getInt("jitterbuffer", 5);
                        int micVolume = preferences.getInt("microphone",
                                        VolumeConverter.parseLevel(((FNBZone) getApplication()).getTemplateHandler().getProperty("microphone.volume")));
                        AudioDevice audioDevice = new AudioDevice();
                        call = new IaxVoipCall(host, port, username, password, audioDevice, codec.code, jitterBuffer, micVolume, new PhoneListener(this, "IAX2"));
                        break;
                }
                case ANDROID_SIP:
                        call = new AndroidSipVoipCall(this, host, port, username, password);
                        break;
                case PJSIP:
                        call = new PJSIP(this, host, port, username, password, new PhoneListener(this, "PJSIP"));
                        break;
                default:
                        break;
                }
                // The call is stored before start runs, so listener callbacks raised during start
                // already match currentCall.
                currentCall.set(call);

                int result;
                if (call != null) {
                        if (call.start(this, register, pingInterval) == 0) {
                                if (pingTimer != null) pingTimer.cancel();
                                pingTimer = new Timer();
                                // The first ping fires immediately, then every pingInterval ms.
                                // The previous timer was cancelled just above, so only one ping
                                // timer runs at a time.
                                if (pingTimer != null) pingTimer.scheduleAtFixedRate(new PingTask(this), 0L, pingInterval);
                                result = 0;
                        } else {
                                result = -1;
                        }
                } else {
                        result = -1;
                }
                return result;
        }

        /**
         * The raw value is mapped through AudioCodec.forValue and the mapped code is sent, whereas
         * setCodec passes its argument unchanged.
         */
        void changeCodec(int value) {
                AudioCodec codec = AudioCodec.forValue(value);
                VoipCall call = currentCall.get();
                if (call != null) call.setCodec(codec.code);
        }

        void onIncomingCall(VoipCall call, CallInfo info) {
                // Callbacks from a call object that is no longer the current one are ignored. The
                // comparison is by identity.
                if (currentCall.get() == call && currentCall.get() != null) {
                        currentCallInfo.set(info);
                        incoming = true;

                        Ringtone ringtone = this.ringtone;
                        if (ringtone != null) {
                                try {
                                        ringtone.play();
                                } catch (Throwable t) {
                                        // ignore playback errors
                                }
                        }

                        // With no call info, the placeholder text stands in for the caller number.
                        // Otherwise the UI event carries the number as-is, while the tracking
                        // event converts a null number to an empty string.
                        if (info == null) {
                                sendBroadcast(new Event(BroadcastActions.PHONE_INCOMING).withExtra("number", "*** UNKNOWN ***"));
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "VOIP.INCOMING").withExtra("value", "*** UNKNOWN ***"));
                        } else {
                                sendBroadcast(new Event(BroadcastActions.PHONE_INCOMING).withExtra("number", info.getNumber()));
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "VOIP.INCOMING").withExtra("value", StringUtils.nullToEmpty(info.getNumber())));
                        }
                }
        }

        void dial(String number) {
                if (!StringUtils.isEmpty(number)) {
                        VoipCall call = currentCall.get();
                        if (call != null) {
                                // The CallInfo returned by dial becomes the active leg that later
                                // answer, hangup and DTMF operations use.
                                currentCallInfo.set(call.dial(number));
                                incoming = false;
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "VOIP.OUTGOING").withExtra("value", StringUtils.nullToEmpty(number)));
                        }
                }
        }

        /**
         * Every Throwable is swallowed so that stopping playback can never break call handling. A
         * null ringtone or one that is not playing is skipped.
         */
        static void stopRingtone(Ringtone ringtone) {
                try {
                        if (ringtone != null && ringtone.isPlaying()) {
                                ringtone.stop();
                        }
                } catch (Throwable t) {
                }
        }

        /**
         * Synchronized on the service so that concurrent end notifications log and start hangup
         * one at a time. currentCall and currentCallInfo are left as they are.
         */
        synchronized final void endCall(VoipCall call, CallInfo info) {
                // stop quality monitor
                if (qualityTimer != null) qualityTimer.cancel();

                // log hangup
                if (info == null) sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", incoming ? "VOIP.INCOMING.HANGUP" : "VOIP.OUTGOING.HANGUP").withExtra("value", "*** UNKNOWN ***"));
                else sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", incoming ? "VOIP.INCOMING.HANGUP" : "VOIP.OUTGOING.HANGUP").withExtra("value",StringUtils.nullToEmpty(info.getNumber())));

                // Hangup work runs on a fresh thread rather than the command executor, so it does
                // not wait behind queued commands.
                ThreadPools.factory().newThread(new HangupTask(PhoneService.this, call)).start();
        }

        void setJitterBuffer(int jitterBuffer) {
                VoipCall call = currentCall.get();
                if (call != null) call.setJitterBuffer(jitterBuffer);
        }

        /**
         * Only the current call is handled. The incoming ringtone is stopped before the quality
         * timer starts and the answered events are sent.
         */
        void onCallAnswered(VoipCall call, CallInfo info) {
                if (currentCall.get() == call && currentCall.get() != null) {
                        stopRingtone(ringtone);

                        // The quality monitor needs the PJSIP call id, so info must be a
                        // PJSIPCall; with no info it gets -1, which no call has. The old timer is
                        // cancelled before a new one samples every 500 ms, starting at once.
                        int callId = info == null ? -1 : ((PJSIPCall) info).getId();
                        if (qualityTimer != null) qualityTimer.cancel();
                        qualityTimer = new Timer();
                        if (qualityTimer != null) qualityTimer.scheduleAtFixedRate(new QualityTask(this, callId), 0L, 500L);

                        if (info == null) {
                                // "start" is the wall-clock time in milliseconds when the answer
                                // was observed; both branches send the same UI event.
                                sendBroadcast(new Event(BroadcastActions.PHONE_ANSWERED).putExtra("start", System.currentTimeMillis()));
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", incoming ? "VOIP.INCOMING.ANSWERED" : "VOIP.OUTGOING.ANSWERED").withExtra("value", StringUtils.nullToEmpty("*** UNKNOWN ***")));
                        } else {
                                sendBroadcast(new Event(BroadcastActions.PHONE_ANSWERED).putExtra("start", System.currentTimeMillis()));
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", incoming ? "VOIP.INCOMING.ANSWERED" : "VOIP.OUTGOING.ANSWERED").withExtra("value", StringUtils.nullToEmpty(info.getNumber())));
                        }
                }
        }

        void sendDtmf(String digit) {
                VoipCall call = currentCall.get();
                // DTMF goes to the active leg, which is null before any call has been dialled or
                // received.
                if (call != null) call.sendDtmf(currentCallInfo.get(), digit);
        }

        void ping() {
                VoipCall call = currentCall.get();
                if (call != null) call.ping();
        }

        void setCodec(int code) {
                VoipCall call = currentCall.get();
                if (call != null) call.setCodec(code);
        }

        void setMicVolume(int volume) {
                VoipCall call = currentCall.get();
                if (call != null) call.setMicVolume(volume);
        }

        void hangup() {
                // Ring-back is stopped before hanging up, so an unanswered outgoing call goes
                // quiet straight away.
                soundPool.stop(ringStreamId);
                VoipCall call = currentCall.get();
                if (call != null) call.hangup(currentCallInfo.get());
        }

        void reportLatency(int latency) {
                // The latency is only broadcast; nothing here stores it.
                sendBroadcast(new Event(BroadcastActions.PHONE_QUALITY).putExtra("latency", latency));
        }

        void answer() {
                VoipCall call = currentCall.get();
                // Answers the leg recorded by onIncomingCall, or by dial if that ran later.
                if (call != null) call.answer(currentCallInfo.get());
        }

        /**
         * Both branches pass the same info to reject and differ only in the number sent with the
         * tracking event. currentCallInfo is not cleared.
         */
        void rejectIncoming() {
                VoipCall call = currentCall.get();
                if (call != null) {
                        CallInfo info = currentCallInfo.get();
                        if (info == null) {
                                call.reject(info);
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "VOIP.INCOMING.REJECTED").withExtra("value", StringUtils.nullToEmpty("*** UNKNOWN ***")));
                        } else {
                                call.reject(info);
                                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "VOIP.INCOMING.REJECTED").withExtra("value", StringUtils.nullToEmpty(info.getNumber())));
                        }
                }
        }

        void unregister() {
                VoipCall call = currentCall.get();
                // Unregisters the current call object but keeps it in currentCall, so later
                // commands still reach it.
                if (call != null) call.unregister();
        }

        void stopRingout() {
                // Stops only the stream most recently returned by playRingout.
                soundPool.stop(ringStreamId);
        }

        void playRingout() {
                // Loop -1 repeats the sample until it is stopped, at 0.1 volume on both channels,
                // priority 1 and normal rate. The returned stream id replaces the one saved
                // before.
                ringStreamId = soundPool.play(ringSoundId, 0.1F, 0.1F, 1, -1, 1.0F);
        }

        /**
         * Handles the rejection of an outgoing call.
         *
         */
        public final void rejectOutgoing(VoipCall call, CallInfo info) {

                // stop the ringtone if we're still ringing
                stopRingtone(ringtone);

                // only act on the current call
                if (!(currentCall.get() == call && currentCall.get() != null && currentCallInfo.compareAndSet(info, null))) return;

                // notify listeners that the call was rejected
                sendBroadcast(new Event(BroadcastActions.PHONE_REJECTED).withExtra("cause", "Call Rejected"));

                // event tracking
                sendBroadcast(new Action(ActionNames.CM_EVENT).withExtra("type", "VOIP.OUTGOING.REJECTED").withExtra("value", info == null ? "*** UNKNOWN ***" : StringUtils.nullToEmpty(info.getNumber())));
        }

        /**
         * Only a PJSIP call object can report a secure connection; any other call type, or no
         * call, gives false.
         */
        public final boolean isSecure() {
                VoipCall call = currentCall.get();
                if (call != null) {
                        if (call instanceof PJSIP) {
                                return ((PJSIP)call).isSecure();
                        }
                }

                return false;
        }
}
