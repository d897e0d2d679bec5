package za.co.selvevo.connect.ghana.net.packets;

import za.co.selvevo.connect.ghana.entity.BaseEntity;

/**
 * One frame the client sends: a single element, such as an event.
 */
public class ClientPacket extends BaseEntity {

    /**
     * Takes attribute name and value pairs; a null value leaves its attribute out.
     */
    ClientPacket(String tag, String... attributes) {
        super(tag);
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1] != null) {
                fields.put(attributes[i], attributes[i + 1]);
            }
        }
    }

    public final String toXml() {
        return XmlTag.toXml(this);
    }
}
