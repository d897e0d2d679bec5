package za.co.selvevo.connect.ghana.voip;

/**
 * Command 106: rejects the incoming call (the ringing screens' reject button).
 */
class MuteTask implements Runnable {
    private final PhoneService service;

    MuteTask(PhoneService service) { this.service = service; }

    @Override
    public void run() { service.rejectIncoming(); }
}
