package za.co.selvevo.connect.ghana.voip;

import android.os.Binder;

/**
 * What a screen bound to PhoneService gets: the service itself.
 */
public class PhoneBinder extends Binder {
    private final PhoneService service;

    PhoneBinder(PhoneService service) {
        this.service = service;
    }

    public PhoneService getService() {
        return service;
    }
}
