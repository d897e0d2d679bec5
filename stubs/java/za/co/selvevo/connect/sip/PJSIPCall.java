/*
 * Stand-in (stubs/) for a call of the native PJSIP stack, which does not run here: the number and
 * the stack's id for the call.
 */
package za.co.selvevo.connect.sip;

import fnb.voip.CallInfo;

public class PJSIPCall extends CallInfo {
    private final int id;

    public PJSIPCall(int id, String number) {
        super(number);
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
