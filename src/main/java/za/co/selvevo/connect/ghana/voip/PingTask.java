package za.co.selvevo.connect.ghana.voip;

import java.util.TimerTask;

/**
 * Runs every ping interval while an account is up.
 */
class PingTask extends TimerTask {
    private final PhoneService service;

    PingTask(PhoneService service) { this.service = service; }

    @Override
    public void run() { service.ping(); }
}
