package za.co.selvevo.connect.ghana.entity;

import org.xml.sax.Attributes;

import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * An icon sent by the server: its id and its image, base64 encoded.
 */
public class IconRecord extends BaseEntity {

    public final String id;
    public final String data;

    public IconRecord(Attributes attributes) {
        super("icon");
        this.id = StringUtils.nullToEmpty(attributes.getValue("id"));
        this.data = StringUtils.nullToEmpty(attributes.getValue("data"));
        fields.put("id", this.id);
        fields.put("data", this.data);
    }
}
