package fnb.adapter;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Geofence;
import za.co.selvevo.connect.ghana.entity.Template;
import za.co.selvevo.connect.ghana.loc.GeofenceStore;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;

/**
 * The rows of a list of the "_geofence" data type: the geofences the fence handler keeps, each
 * read as a record of that type with the geofence's attributes.
 */
public class GeofenceListAdapter extends ConversationAdapter {

    public GeofenceListAdapter(Activity activity, Template template) {
        super(activity, template);
    }

    @Override
    protected List<DataRecord> loadRecords() {
        final List<DataRecord> records = new ArrayList<DataRecord>();
        for (Geofence geofence : new GeofenceStore(activity).getGeofences()) {
            records.add(new DataRecord(type, XmlTag.parse(XmlTag.toXml(geofence)).getAttributes(), 0L));
        }
        return records;
    }
}
