package za.co.selvevo.connect.ghana.voip;

/**
 * Command 103: dials the number on the registered account.
 */
class DialTask implements Runnable {
    private final PhoneService service;
    private final String number;

    DialTask(PhoneService service, String number) { this.service = service; this.number = number; }

    @Override
    public void run() { service.dial(number); }
}
