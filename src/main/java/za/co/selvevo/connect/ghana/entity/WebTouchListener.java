package za.co.selvevo.connect.ghana.entity;

import org.xml.sax.Attributes;

/**
 * An account the server sends: its values are its attributes.
 */
public class WebTouchListener extends BaseEntity {

    public WebTouchListener(Attributes attributes) {
        super("account");
        for (int i = 0; i < attributes.getLength(); i++) {
            fields.put(attributes.getLocalName(i), attributes.getValue(i));
        }
    }
}
