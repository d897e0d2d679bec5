package fnb.item;

import za.co.selvevo.connect.ghana.entity.DataRecord;

/**
 * An item of a wheel: one data record.
 */
public class ListItem {

    private final DataRecord record;

    public ListItem(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
