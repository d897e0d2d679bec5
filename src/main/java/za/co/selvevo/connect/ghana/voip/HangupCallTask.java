package za.co.selvevo.connect.ghana.voip;

/**
 * Command 105: hangs the current call up.
 */
class HangupCallTask implements Runnable {
    private final PhoneService service;

    HangupCallTask(PhoneService service) { this.service = service; }

    @Override
    public void run() { service.hangup(); }
}
