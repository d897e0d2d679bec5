package za.co.selvevo.connect.ghana.loc;

import java.util.TimerTask;

import za.co.selvevo.connect.ghana.entity.BeaconFence;

/**
 * Runs at a beacon fence's expiry time and drops the fence.
 */
final class FenceExpiryTask extends TimerTask {

    private final MonitorService service;
    private final BeaconFence fence;

    FenceExpiryTask(MonitorService service, BeaconFence fence) {
        this.service = service;
        this.fence = fence;
    }

    @Override
    public void run() {
        service.expireFence(fence);
    }
}
