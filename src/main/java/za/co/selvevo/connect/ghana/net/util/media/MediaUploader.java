package za.co.selvevo.connect.ghana.net.util.media;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.ConnectNumber;
import za.co.selvevo.connect.ghana.util.Event;

/**
 * Uploads the media the server asks for, as the holder of the current connect number. This first
 * version takes the startmediaupload action and uploads nothing yet.
 */
public class MediaUploader {

    private final FNBZone zone;
    private ConnectNumber connectNumber;

    public MediaUploader(FNBZone zone) {
        this.zone = zone;
    }

    public Event handleAction(BaseEntity action) {
        return null;
    }

    public void setConnectNumber(ConnectNumber connectNumber) {
        this.connectNumber = connectNumber;
    }

    public void close() {
        connectNumber = null;
    }
}
