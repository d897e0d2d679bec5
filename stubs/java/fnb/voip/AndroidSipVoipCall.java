/*
 * Stand-in (stubs/) for the call wrapper around the platform's SIP (android.net.sip), which does
 * not run here: a StandInVoipCall reporting to the PhoneService that creates it.
 */
package fnb.voip;

import android.content.Context;

import za.co.selvevo.connect.ghana.voip.PhoneListener;
import za.co.selvevo.connect.ghana.voip.PhoneService;

public class AndroidSipVoipCall extends StandInVoipCall {

    public AndroidSipVoipCall(Context context, String host, int port, String username, String password) {
        super(host, port, username, password, new PhoneListener((PhoneService) context, "ANDROID_SIP"));
    }
}
