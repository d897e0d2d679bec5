package za.co.selvevo.connect.ghana.loc;

import java.util.TimerTask;

import za.co.selvevo.connect.ghana.entity.BeaconRange;

/**
 * Runs at a beacon range's expiry time and drops the range.
 */
final class RangeCallback extends TimerTask {

    private final RangeService service;
    private final BeaconRange range;

    RangeCallback(RangeService service, BeaconRange range) {
        this.service = service;
        this.range = range;
    }

    @Override
    public void run() {
        RangeService.onRangeExpired(service, range);
    }
}
