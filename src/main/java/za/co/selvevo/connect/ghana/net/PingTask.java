package za.co.selvevo.connect.ghana.net;

import java.util.TimerTask;

/**
 * Each tick asks CM to ping its server; CM ignores ticks of a task it no longer holds.
 */
final class PingTask extends TimerTask {

    private final CM cm;

    PingTask(CM cm) {
        this.cm = cm;
    }

    @Override
    public void run() {
        cm.onPingDue(this);
    }
}
