package za.co.selvevo.connect.ghana.loc;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * The fence handler: the geofences, beacon fences and beacon ranges the server sends. This first
 * version takes the fence actions and keeps no fences yet.
 */
public class ActionBarController {

    private final FNBZone zone;

    public ActionBarController(FNBZone zone) {
        this.zone = zone;
    }

    public Event handleAction(BaseEntity action) {
        return null;
    }

    public void close() {
    }

    /**
     * Starts watching the kept fences again, as after a reboot.
     */
    public void restart() {
    }
}
