package za.co.selvevo.connect.ghana.entity;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * One record of the server's data: its type is its tag, its values are its attributes.
 */
public class DataRecord extends BaseEntity {

    private final long lastUpdated;
    public final String id;

    public DataRecord(String type, Attributes attributes, long lastUpdated) {
        super(type);
        for (int i = 0; i < attributes.getLength(); i++) {
            fields.put(attributes.getLocalName(i), attributes.getValue(i));
        }
        this.lastUpdated = lastUpdated;
        this.id = fields.get("id");
    }

    public String getValue(String key) {
        return fields.get(key);
    }

    public String getValue(String key, String defaultValue) {
        return getAttribute(key, defaultValue);
    }

    /**
     * A text a row shows for the record: the value of the field the text names, else the text.
     */
    public String resolve(String text) {
        final String value = fields.get(text);
        return value != null ? value : StringUtils.nullToEmpty(text);
    }

    public void setValue(String key, String value) {
        fields.put(key, value);
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
