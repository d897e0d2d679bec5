/*
 * Checks that Template reads the server's ui XML into its fields and element lookups. The same
 * values must come back from a Parcel round trip and from an indented copy of the XML, and
 * malformed XML must give null.
 */
package za.co.selvevo.connect.ghana.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /**
     * There is one element of each kind the assertions read, and no right button, so
     * getRightButton can be checked to be null.
     */
    private static final String XML = "<ui id=\"7\" template=\"ui.templates.list.view\" persistance=\"SESSION\" showview=\"true\">"
            + "<title text=\"Accounts\"/>"
            + "<leftbutton type=\"NAVIGATE\" uiid=\"ui.start\" parent=\"\" text=\"Back\"/>"
            + "<data type=\"account\" parent=\"p1\" requesttype=\"fester.accounts.get\" moredatatext=\"More\"/>"
            + "<nodata iconid=\"none\" text=\"Nothing here\"/>"
            + "<formcontrol type=\"PASSWORD\" key=\"password\"/>"
            + "</ui>";

    @Test
    public void parsesTheServerXmlIndentedOrNotAndSurvivesAParcel() {
        Template template = Template.fromXml(XML);
        Parcel parcel = Parcel.obtain();
        template.writeToParcel(parcel, 0);
        // Rewinding to position 0 lets CREATOR read back exactly what writeToParcel wrote.
        parcel.setDataPosition(0);
        Template copy = (Template) Template.CREATOR.createFromParcel(parcel);

        // Replacing each >< with a newline and two spaces gives an indented copy of the same
        // document, so whitespace between elements is checked as well.
        for (Template t : new Template[] {template, copy, Template.fromXml(XML.replace("><", ">\n  <"))}) {
            assertEquals("7", t.id);
            assertEquals("ui.templates.list.view", t.templateName);
            assertTrue(t.showView);
            assertEquals("Accounts", t.getValueOr("title", "text", "-"));
            assertEquals("ui.start", t.getLeftButton().uiId);
            assertNull(t.getRightButton());
            assertEquals("account", t.getData().recordType);
            assertEquals("fester.accounts.get", t.getData().requestType);
            assertEquals("Nothing here", t.getNoData().text);
            assertEquals("password", t.getElements("formcontrol")[0].getAttribute("key"));
        }
    }

    @Test
    public void malformedXmlGivesNoTemplate() {
        // The ui tag is never closed, so parsing fails and fromXml is expected to return null
        // rather than throw.
        assertNull(Template.fromXml("<ui id=\"1\""));
    }
}
