package za.co.selvevo.connect.ghana.voip;

/**
 * Command 102: registers as RegisterTask does, then dials the number once registered.
 */
class RegisterAndCallTask extends RegisterTask {
    private final String msisdn;

    RegisterAndCallTask(PhoneService service, String host, int port, String username, String password, String msisdn) {
        super(service, host, port, username, password);
        this.msisdn = msisdn;
    }

    @Override
    public void run() {
        if (register()) service.dial(msisdn);
    }
}
