/*
 * Runs as a Runnable that passes the unregister step to the PhoneService it was built with.
 */
package za.co.selvevo.connect.ghana.voip;

/**
 * Command 101: unregisters the current account.
 */
class UnregisterTask implements Runnable {
    private final PhoneService service;

    UnregisterTask(PhoneService service) { this.service = service; }

    @Override
    public void run() { service.unregister(); }
}
