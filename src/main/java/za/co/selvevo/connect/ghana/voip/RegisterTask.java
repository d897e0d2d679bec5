package za.co.selvevo.connect.ghana.voip;

/**
 * Command 100: registers with the VoIP server. The command resets connectAttempts; connect is
 * tried until it succeeds or MAX_ATTEMPTS tries have failed.
 */
class RegisterTask implements Runnable {
    static final int MAX_ATTEMPTS = 3;

    final PhoneService service;
    private final String host;
    private final int port;
    private final String username;
    private final String password;

    RegisterTask(PhoneService service, String host, int port, String username, String password) {
        this.service = service;
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    @Override
    public void run() {
        register();
    }

    final boolean register() {
        while (service.connect(host, port, username, password, true) != 0) {
            if (++service.connectAttempts >= MAX_ATTEMPTS) return false;
        }
        return true;
    }
}
