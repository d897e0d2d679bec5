package za.co.selvevo.connect.ghana.voip;

/**
 * Command 107: sends a keypad digit on the current call.
 */
class DtmfTask implements Runnable {
    private final PhoneService service;
    private final String digit;

    DtmfTask(PhoneService service, String digit) { this.service = service; this.digit = digit; }

    @Override
    public void run() { service.sendDtmf(digit); }
}
