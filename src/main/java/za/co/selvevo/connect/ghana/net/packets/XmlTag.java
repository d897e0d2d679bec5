/*
 * Turns server XML into a tree of name, attributes and children, and writes such trees or entities
 * back to XML strings. parse places a pull parser on the root and the recursive constructor builds
 * one tag per start tag; both toXml methods run a serializer through the shared serialize helper.
 */
package za.co.selvevo.connect.ghana.net.packets;

import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.entity.BaseEntity;

/**
 * One parsed element of the server's XML: its name, attributes and child elements. Text is
 * dropped.
 */
public final class XmlTag {

    private final String name;
    private final AttributesImpl attributes = new AttributesImpl();
    private final List<XmlTag> children = new ArrayList<XmlTag>();

    /**
     * Expects the parser on this element's start tag. Each child's recursive call consumes its own
     * end tag, so the loop stops only at this element's end; text and other events are skipped.
     */
    private XmlTag(XmlPullParser parser) throws Exception {
        name = parser.getName();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attribute = parser.getAttributeName(i);
            // Local and qualified names both hold the raw attribute name, so getAttribute finds it
            // by that plain name.
            attributes.addAttribute("", attribute, attribute, "CDATA", parser.getAttributeValue(i));
        }
        for (int event = parser.next(); event != XmlPullParser.END_TAG; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                children.add(new XmlTag(parser));
            }
        }
    }

    /**
     * The document's root element, or null for malformed XML.
     */
    public static XmlTag parse(String xml) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            parser.nextTag();
            return new XmlTag(parser);
        } catch (Throwable e) {
            // Throwable is caught, so a stack overflow from very deep nesting also gives null.
            return null;
        }
    }

    private interface Writing {
        void write(XmlSerializer serializer) throws IOException;
    }

    private static String serialize(Writing writing) {
        try {
            StringWriter out = new StringWriter();
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out);
            writing.write(serializer);
            // endDocument closes open tags and flushes; with no startDocument call the output
            // carries no XML declaration.
            serializer.endDocument();
            return out.toString();
        } catch (IOException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The entity's own XML, as its writeXml gives it.
     */
    public static String toXml(BaseEntity entity) {
        return serialize(entity::writeXml);
    }

    public String getName() {
        return name;
    }

    public String getAttribute(String attribute) {
        return attributes.getValue(attribute);
    }

    public Attributes getAttributes() {
        return attributes;
    }

    public List<XmlTag> getChildren() {
        return children;
    }

    /**
     * The child elements of that name, in order.
     */
    public List<XmlTag> getChildren(String name) {
        List<XmlTag> named = new ArrayList<XmlTag>();
        for (XmlTag child : children) {
            // Exact, case-sensitive match.
            if (child.name.equals(name)) {
                named.add(child);
            }
        }
        return named;
    }

    /**
     * The first child element of that name, or null.
     */
    public XmlTag getChild(String name) {
        List<XmlTag> named = getChildren(name);
        return named.isEmpty() ? null : named.get(0);
    }

    /**
     * The element and its children written out again.
     */
    public String toXml() {
        return serialize(this::write);
    }

    private void write(XmlSerializer serializer) throws IOException {
        serializer.startTag(null, name);
        for (int i = 0; i < attributes.getLength(); i++) {
            // Attributes go out by the same raw name parse stored, in their original order, so a
            // parsed tag round-trips without its text.
            serializer.attribute(null, attributes.getQName(i), attributes.getValue(i));
        }
        for (XmlTag child : children) {
            child.write(serializer);
        }
        serializer.endTag(null, name);
    }
}
