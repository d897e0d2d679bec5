/*
 * Builds a screen template from server XML and carries it between Android components as a Parcel.
 * fromXml takes the root element's attributes into the final fields, then hands each child element
 * to parseElement. parseElement sets single-valued parts such as title, buttons, data and default
 * group, collects groups, and records every child except "grouping" as a TemplateElement. Lookups
 * such as getElement, getValueOr, getTimeout and getParameter scan those elements in document
 * order. writeToParcel and the Parcel constructor must write and read fields in exactly the same
 * sequence.
 */
package za.co.selvevo.connect.ghana.entity;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

import za.co.selvevo.connect.ghana.gui.widget.DataReference;
import za.co.selvevo.connect.ghana.gui.widget.FormControl;
import za.co.selvevo.connect.ghana.gui.widget.Group;
import za.co.selvevo.connect.ghana.gui.widget.NoData;
import za.co.selvevo.connect.ghana.gui.widget.PageButton;
import za.co.selvevo.connect.ghana.gui.widget.ParentData;
import za.co.selvevo.connect.ghana.net.packets.XmlTag;
import za.co.selvevo.connect.ghana.util.AttributeUtil;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * One instance per template; only parseElement and the Parcel constructor fill its parts after
 * construction.
 */
public class Template extends BaseEntity implements Parcelable {

    private static final String TAG = Template.class.getSimpleName();

    private String title;
    /**
     * Holds Group objects from "grouping" children, in document order.
     */
    private List groups;
    /**
     * Holds TemplateElements for "comms" and "banner" children; these also go into elements.
     */
    private List auxiliaryElements;
    /**
     * Holds a TemplateElement for every parsed child except "grouping", including title and button
     * children.
     */
    private List elements;
    private DataReference data;
    private NoData noData;
    private PageButton leftButton;
    private PageButton rightButton;
    private ParentData parentData;
    private Group defaultGroup;
    private String defaultAction;
    private String optionsAction;
    /**
     * Set true by validate on success and by initialize; never written to the Parcel, so an
     * unparcelled template starts false.
     */
    private boolean validated;
    public final String id;
    public final String persistence;
    public final String templateName;
    public final boolean showView;
    public final boolean tabsOn;
    public final boolean mustShow;
    public final boolean hasNibble;
    private String name;

    /**
     * Locally built templates with id and templateName "local", persistence "SESSION", and only a
     * left button set; toString gives "local:local".
     */
    public static final Template EMPTY = new Template((PageButton) null);
    public static final Template SIGNAL_STRENGTH_TEMPLATE = new Template(new PageButton(
            "SIGNAL_STRENGTH", null, null, null, null));

    /**
     * Reads fields in the same order writeToParcel writes them, so both methods must change
     * together. Strings pass through nullToEmpty, except name, which can come back null.
     */
    private Template(Parcel parcel) {
        super("ui");
        this.title = "";
        this.groups = new ArrayList();
        this.auxiliaryElements = new ArrayList();
        this.elements = new ArrayList();
        this.validated = false;
        this.id = StringUtils.nullToEmpty(parcel.readString());
        this.templateName = StringUtils.nullToEmpty(parcel.readString());
        this.persistence = StringUtils.nullToEmpty(parcel.readString());
        this.showView = parcel.readInt() == 1;
        this.tabsOn = parcel.readInt() == 1;
        this.mustShow = parcel.readInt() == 1;
        // writeToParcel writes 0 or 1, so reading "!= 0" here and "== 1" above give the same
        // results.
        this.hasNibble = parcel.readInt() != 0;
        // A null title written by writeToParcel (for example a title element without "text") comes
        // back as "".
        this.title = StringUtils.nullToEmpty(parcel.readString());
        this.leftButton = parcel.readParcelable(getClass().getClassLoader());
        this.rightButton = parcel.readParcelable(getClass().getClassLoader());
        this.parentData = parcel.readParcelable(getClass().getClassLoader());
        Object[] groups = parcel.readParcelableArray(getClass().getClassLoader());
        for (int i = 0, size = groups.length; i < size; i++) {
            this.groups.add((Group) groups[i]);
        }
        this.defaultGroup = parcel.readParcelable(getClass().getClassLoader());
        this.data = parcel.readParcelable(getClass().getClassLoader());
        this.noData = parcel.readParcelable(getClass().getClassLoader());
        this.defaultAction = StringUtils.nullToEmpty(parcel.readString());
        this.optionsAction = StringUtils.nullToEmpty(parcel.readString());
        Object[] elements = parcel.readParcelableArray(getClass().getClassLoader());
        for (int i = 0, size = elements.length; i < size; i++) {
            this.elements.add((TemplateElement) elements[i]);
        }
        // Appends into the list created above; TemplateElement tags are not parcelled, so each
        // restored element has a null tag.
        parcel.readList(auxiliaryElements, getClass().getClassLoader());
        this.name = parcel.readString();
    }

    /**
     * Gives package access to the private Parcel constructor; the marker byte is ignored.
     */
    Template(Parcel parcel, byte marker) {
        this(parcel);
    }

    /**
     * Leaves title empty, lists empty and every other part null until parseElement fills them.
     */
    private Template(String id, String templateName, String persistence, boolean showView, boolean tabsOn, boolean mustShow, boolean hasNibble) {
        super("ui");
        this.title = "";
        this.groups = new ArrayList();
        this.auxiliaryElements = new ArrayList();
        this.elements = new ArrayList();
        this.validated = false;
        this.id = id;
        this.templateName = templateName;
        this.persistence = persistence;
        this.showView = showView;
        this.tabsOn = tabsOn;
        this.mustShow = mustShow;
        this.hasNibble = hasNibble;
    }

    private Template(PageButton pageButton) {
        super("ui");
        this.title = "";
        this.groups = new ArrayList();
        this.auxiliaryElements = new ArrayList();
        this.elements = new ArrayList();
        this.validated = false;
        this.id = "local";
        this.templateName = "local";
        this.persistence = "SESSION";
        this.showView = false;
        this.tabsOn = false;
        this.mustShow = false;
        this.hasNibble = false;
        this.leftButton = pageButton;
        this.rightButton = null;
    }

    /**
     * Returns null if the XML cannot be parsed or the root attributes cannot be read; if a later
     * child fails, the template built so far is returned.
     */
    public static Template fromXml(String templateXml) {
        Template template;
        DocumentBuilderFactory factory;
        try {
            factory = DocumentBuilderFactory.newInstance();
            template = null;
            // The same text is parsed twice: once as a DOM for attributes, and once through XmlTag
            // so each element keeps its children for TemplateElement.tag.
            Element root = factory.newDocumentBuilder().
                    parse(new InputSource(new StringReader(
                            templateXml))).getDocumentElement();
            NodeList nodes = root.getChildNodes();
            List<XmlTag> tags = XmlTag.parse(templateXml).getChildren();
            // DOM getAttribute returns "" for a missing attribute, so a missing id becomes ""
            // here. The three flags are true only for the exact text "true", while hasNibble is
            // true unless it is exactly "false"; an absent hasnibble gives true.
            template = new Template(
                    root.getAttribute("id"),
                    root.getAttribute("template"),
                    root.getAttribute("persistance"),
                    "true".equals(root.getAttribute("showview")),
                    "true".equals(root.getAttribute("tabson")),
                    "true".equals(root.getAttribute("mustshow")),
                    !"false".equals(root.getAttribute("hasnibble"))
            );
            try {
                // Text and comment nodes between the elements are skipped; tags holds the
                // elements alone.
                for (int i = 0, tagIndex = 0; i < nodes.getLength(); i++) {
                    if (!(nodes.item(i) instanceof Element)) {
                        continue;
                    }
                    Element node = (Element) nodes.item(i);
                    NamedNodeMap nodeMap = node.getAttributes();
                    String elementName = node.getTagName();
                    AttributesImpl attributes = new AttributesImpl();
                    for (int j = 0; j < nodeMap.getLength(); j++) {
                        Node elementNode = nodeMap.item(j);
                        String attributeName = elementNode.getNodeName();
                        attributes.addAttribute("", attributeName, attributeName, "string",
                                AttributeUtil.normalizeValue(elementNode.getNodeValue()));
                    }
                    // parseElement adds at most one entry to elements (none for "grouping"), so a
                    // size increase means the new entry sits at index count. Example: with 3
                    // elements, a "title" child makes the size 4 and gets tags.get(tagIndex) at
                    // index 3.
                    int count = template.elements.size();
                    template.parseElement(elementName, attributes);
                    if (template.elements.size() > count) {
                        ((TemplateElement) template.elements.get(count)).tag = tags.get(tagIndex);
                    }
                    // Advances for every element, including "grouping", so tagIndex stays aligned
                    // with the element-only tags list.
                    tagIndex++;
                }
            } catch (Throwable e) {
                // Keep the elements parsed so far
            }
        } catch (Throwable e) {
            template = null;
        }
        return template;
    }

    /**
     * Builds only the root fields from SAX attributes. getValue returns null for a missing
     * attribute, so id, templateName and persistence may be null here, unlike in fromXml.
     */
    public static Template fromAttributes(Attributes attributes) {
        Template template;
        try {
            template = new Template(
                    attributes.getValue("", "id"),
                    attributes.getValue("", "template"),
                    attributes.getValue("", "persistance"),
                    "true".equals(attributes.getValue("", "showview")),
                    "true".equals(attributes.getValue("", "tabson")),
                    "true".equals(attributes.getValue("", "mustshow")),
                    !"false".equals(attributes.getValue("", "hasnibble"))
            );
        } catch (Throwable e) {
            template = null;
        }
        return template;
    }

    /**
     * Elements of the type that lack the attribute are skipped, so a later element of the same
     * type can still supply the value; def is returned only if none has it.
     */
    public final String getValueOr(String type, String attribute, String def) {
        for (Template.TemplateElement element : (List<Template.TemplateElement>) elements) {
            if (element.type.equals(type)) {
                String val = element.getAttribute(attribute);
                if (val != null) {
                    return val;
                }
            }
        }
        return def;
    }

    @Override
    public final void writeXml(XmlSerializer xmlSerializer) {
    }

    /**
     * Stops at the first invalid form control and leaves validated unchanged; with no form
     * controls it returns true.
     */
    public final boolean validate(Context context) {
        Template.TemplateElement[] formControls = getElements("formcontrol");
        if (formControls != null) {
            for (Template.TemplateElement element : formControls) {
                if (!FormControl.isValid(context, element)) {
                    return false;
                }
            }

        }
        this.validated = true;
        return true;
    }

    /**
     * Takes the first element of the type whose attribute is a signed whole number, skipping
     * others. Example: "3s" is skipped and "3000" returns 3000; with no match the result is 2500.
     */
    public final long getTimeout(String type, String attribute) {
        for (Template.TemplateElement element : (List<Template.TemplateElement>) elements) {
            if (!element.type.equals(type)) {
                continue;
            }
            String timeout = element.getAttribute(attribute);
            if (timeout == null || !timeout.matches("[+-]?\\d+")) {
                continue;
            }
            // parseLong throws NumberFormatException for digit strings outside the long range, and
            // nothing here catches it.
            return Long.parseLong(timeout);
        }
        return 2500L;
    }

    /**
     * Searches only "parameter" elements; a parameter whose name matches but lacks valueAttribute
     * is passed over in favour of later ones.
     */
    public final String getParameter(String nameAttribute, String name, String valueAttribute) {
        for (Template.TemplateElement element : (List<Template.TemplateElement>) elements) {
            if (!element.type.equals("parameter")) {
                continue;
            }
            String parameterName = element.getAttribute(nameAttribute);
            if (parameterName != null && parameterName.equals(name) && element.attributes.containsKey(valueAttribute)) {
                return (String) element.attributes.get(valueAttribute);
            }
        }
        return null;
    }

    /**
     * Returns the first element of the type in document order, or null if there is none.
     */
    public final Template.TemplateElement getElement(String type) {
        for (Template.TemplateElement element : (List<Template.TemplateElement>) elements) {
            if (element.type.equals(type)) {
                return element;
            }
        }
        return null;
    }

    public final PageButton getLeftButton() {
        return leftButton;
    }

    /**
     * Prepares every form control and marks the template validated without calling
     * FormControl.isValid.
     */
    public final void initialize(Context context) {
        Template.TemplateElement[] formControls = getElements("formcontrol");
        if (formControls != null) {
            for (Template.TemplateElement element : formControls) {
                FormControl.prepare(context, element);
            }

        }
        this.validated = true;
    }

    public final PageButton getRightButton() {
        return rightButton;
    }

    /**
     * Builds a new array on each call, in document order; when nothing matches it is empty, not
     * null.
     */
    public final Template.TemplateElement[] getElements(String type) {
        List list = new ArrayList();
        for (TemplateElement element : (List<TemplateElement>) elements) {
            if (element.type.equals(type)) {
                list.add(element);
            }
        }
        return (TemplateElement[]) list.toArray(new TemplateElement[0]);
    }

    public final ParentData getParentData() {
        return parentData;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isValidated() {
        return validated;
    }

    public final String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final List getGroups() {
        return groups;
    }

    public final Group getDefaultGroup() {
        return defaultGroup;
    }

    public final List getAuxiliaryElements() {
        return auxiliaryElements;
    }

    public final DataReference getData() {
        return data;
    }

    public final NoData getNoData() {
        return noData;
    }

    public final String getDefaultAction() {
        return defaultAction;
    }

    public final String getOptionsAction() {
        return optionsAction;
    }

    /**
     * The checks before "grouping" run for every type, and every type except "grouping" falls into
     * the else branch. So a "title" or "leftbutton" child sets its field and is also stored in
     * elements.
     */
    @Override
    public final void parseElement(String type, Attributes attributes) {
        if ("title".equals(type)) {
            title = attributes.getValue("", "text");
        }
        if ("leftbutton".equals(type)) {
            leftButton = PageButton.fromAttributes(attributes);
        }
        if ("rightbutton".equals(type)) {
            rightButton = PageButton.fromAttributes(attributes);
        }
        if ("parentdata".equals(type)) {
            parentData = ParentData.fromAttributes(attributes);
        }
        // A grouping that Group.fromAttributes cannot build (null result) is dropped without
        // trace.
        if ("grouping".equals(type)) {
            Group group = Group.fromAttributes(attributes);
            if (group != null) {
                groups.add(group);
            }
        } else {
            if ("defaultgroup".equals(type)) {
                defaultGroup = Group.fromAttributes(attributes);
            }
            if ("comms".equals(type)) {
                this.auxiliaryElements.add(new TemplateElement(type, attributes));
            }
            if ("banner".equals(type)) {
                this.auxiliaryElements.add(new TemplateElement(type, attributes));
            }
            if ("data".equals(type)) {
                data = DataReference.fromAttributes(attributes);
            }
            if ("nodata".equals(type)) {
                noData = NoData.fromAttributes(attributes);
            }
            if ("defaultaction".equals(type)) {
                // Uses the qualified-name lookup; fromXml passes the attribute name as both local
                // and qualified name, so "uiid" is found either way.
                defaultAction = attributes.getValue("uiid");
            }
            if ("optionsaction".equals(type)) {
                optionsAction = attributes.getValue("uiid");
            }
            // Adds a "comms" or "banner" element here as well as to auxiliaryElements.
            elements.add(new TemplateElement(type, attributes));
        }
    }

    @Override
    public String toString() {
        return id + ":" + templateName;
    }

    /**
     * The order here is the contract the Parcel constructor reads back; tag fields and validated
     * are not written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(templateName);
        out.writeString(persistence);
        out.writeInt(showView ? 1 : 0);
        out.writeInt(tabsOn ? 1 : 0);
        out.writeInt(mustShow ? 1 : 0);
        out.writeInt(hasNibble ? 1 : 0);

        out.writeString(title);
        out.writeParcelable(leftButton, 0);
        out.writeParcelable(rightButton, 0);
        out.writeParcelable(parentData, 0);
        // Groups and elements are copied to typed arrays because writeParcelableArray takes an
        // array, not a list.
        out.writeParcelableArray((Group[]) groups.toArray(new Group[0]), 0);
        out.writeParcelable(defaultGroup, 0);
        out.writeParcelable(data, 0);
        out.writeParcelable(noData, 0);
        out.writeString(defaultAction);
        out.writeString(optionsAction);
        out.writeParcelableArray((TemplateElement[]) elements.toArray(new TemplateElement[0]), 0);
        out.writeList(auxiliaryElements);
        out.writeString(name);
    }

    public static final android.os.Parcelable.Creator CREATOR
            = new TemplateCreator();

    /**
     * A child element reduced to its type and a string-valued attribute map, plus the optional raw
     * XmlTag.
     */
    public static class TemplateElement implements Parcelable {
        /**
         * nullToEmpty in each constructor keeps this non-null, so equals calls on it cannot throw.
         */
        final String type;
        public final Map attributes;
        // the element with its children, as the server sent it (null when not parsed from XML)
        public XmlTag tag;

        /**
         * Copies the entries into a new HashMap, so later changes to the passed map do not reach
         * this element.
         */
        public TemplateElement(String type, Map attributes) {
            this.attributes = new HashMap();
            this.type = StringUtils.nullToEmpty(type);
            if (attributes != null) {
                this.attributes.putAll(attributes);
            }
        }

        /**
         * Keys come from local names; Template.fromXml sets local and qualified names alike, so
         * keys equal the XML attribute names.
         */
        public TemplateElement(String type, Attributes attributes) {
            this.attributes = new HashMap();
            this.type = StringUtils.nullToEmpty(type);
            if (attributes != null) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    this.attributes.put(attributes.getLocalName(i), attributes.getValue(i));
                }
            }
        }

        /**
         * Parses a single element without children. Values are kept as written, without the
         * AttributeUtil normalisation Template.fromXml applies; tag stays null, and any failure
         * returns null.
         */
        public static TemplateElement fromXml(String xml) {
            try {
                Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().
                        parse(new InputSource(new StringReader(
                                xml))).getDocumentElement();
                String tag = element.getNodeName();
                NamedNodeMap attributes = element.getAttributes();
                AttributesImpl attr = new AttributesImpl();
                for (int i = 0; i < attributes.getLength(); i++) {
                    Node item = attributes.item(i);
                    String key = item.getNodeName();
                    attr.addAttribute("", key, key, "string", item.getNodeValue());
                }
                return new TemplateElement(tag, attr);
            } catch (Throwable e) {
            }
            return null;
        }

        /**
         * HashMap.keySet is a view, so removing a name from it also removes that attribute.
         */
        public final Set getAttributeNames() {
            return attributes.keySet();
        }

        public final boolean isType(String type) {
            return this.type.equals(type);
        }

        public final String getAttribute(String name) {
            return (String) attributes.get(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String toString() {
            return attributes.toString();
        }

        /**
         * Only type and attributes are written; the Parcel constructor reads them back in this
         * order.
         */
        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeString(this.type);
            parcel.writeMap(this.attributes);
        }

        public static final android.os.Parcelable.Creator CREATOR
                = new TemplateElementCreator();

        /**
         * readMap fills the map created on the line above; a null type becomes "".
         */
        public TemplateElement(Parcel parcel) {
            this.attributes = new HashMap();
            this.type = StringUtils.nullToEmpty(parcel.readString());
            parcel.readMap(attributes, getClass().getClassLoader());
        }

    }

}
