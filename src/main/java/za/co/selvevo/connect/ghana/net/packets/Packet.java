package za.co.selvevo.connect.ghana.net.packets;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.entity.BaseEntity;

/**
 * A request to the server: a request element with its type, id, signed flag and tag, holding the
 * client's description and then the request's own entities. The server answers with a response
 * carrying the same id.
 */
public class Packet extends ClientPacket {

    public final String id;
    public final String type;
    public final boolean signed;
    public final String requestTag;
    final List<BaseEntity> header;
    final List<BaseEntity> entities;

    Packet(String id, String type, boolean signed, String requestTag, List<BaseEntity> header,
            List<BaseEntity> entities) {
        super("request", "type", type, "id", id, "signed", String.valueOf(signed), "tag", requestTag);
        this.id = id;
        this.type = type;
        this.signed = signed;
        this.requestTag = requestTag;
        this.header = header;
        this.entities = entities;
    }

    /**
     * The id of the request's key, which names what it asks for; "" without a key.
     */
    public String getContent() {
        for (BaseEntity entity : entities) {
            if ("key".equals(entity.getType())) {
                return entity.getAttribute("id", "");
            }
        }
        return "";
    }

    @Override
    public void writeXml(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, tag);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            serializer.attribute(null, field.getKey(), field.getValue());
        }
        for (BaseEntity entity : header) {
            entity.writeXml(serializer);
        }
        for (BaseEntity entity : entities) {
            entity.writeXml(serializer);
        }
        serializer.endTag(null, tag);
    }
}
