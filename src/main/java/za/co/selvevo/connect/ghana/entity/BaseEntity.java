package za.co.selvevo.connect.ghana.entity;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xmlpull.v1.XmlSerializer;

/**
 * An element sent to or received from the server: its tag and its attribute values.
 */
public abstract class BaseEntity {

    public final String tag;

    protected final Map<String, String> fields = new LinkedHashMap<String, String>();

    public BaseEntity(String tag) {
        this.tag = tag;
    }

    /**
     * The kind of element, which is its tag.
     */
    public String getType() {
        return tag;
    }

    public String getAttribute(String name, String defaultValue) {
        final String value = fields.get(name);
        return value == null ? defaultValue : value;
    }

    public void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, tag);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            serializer.attribute(null, field.getKey(), field.getValue());
        }
        serializer.endTag(null, tag);
    }

    /**
     * Takes a child element; entities without children ignore it.
     */
    public void parseElement(String name, Attributes attributes) {
    }
}
