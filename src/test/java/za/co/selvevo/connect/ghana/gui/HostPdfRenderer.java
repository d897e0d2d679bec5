/*
 * Replaces PdfRenderer and PdfRenderer.Page for Robolectric so the PDF screen can run: the
 * constructor scans the whole file for page objects and keeps each media box's width and height,
 * openPage builds a real Page whose shadow receives that size, and render paints the bitmap white.
 * The static open counter goes up in the renderer and page constructors and down in each close, so
 * a test can check it is back where it started.
 */
package za.co.selvevo.connect.ghana.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The phone's PDF renderer as the PDF screen uses it (Robolectric has none): the pages of the
 * document are its page objects with their media boxes (in points), each rendered as a white page.
 * {@code open} counts the renderers and pages not closed.
 */
@Implements(PdfRenderer.class)
public class HostPdfRenderer {

    /**
     * \b keeps "/Pages" from matching, and [^>]*? stops the scan at the page dictionary's end;
     * "/Type /Page /MediaBox [0 0 612 792]" gives groups 0, 0, 612, 792. Boxes with negative or
     * decimal numbers do not match, so such pages are not counted.
     */
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b[^>]*?/MediaBox\\s*\\[\\s*(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)");

    @RealObject
    private PdfRenderer renderer;
    private final List<int[]> pages = new ArrayList<>();
    /**
     * Static, so it is shared by every renderer and page in the JVM and never reset here.
     */
    static int open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        try (FileInputStream in = new FileInputStream(input.getFileDescriptor())) {
            // ISO-8859-1 maps each byte to one character, so binary streams cannot break the text
            // the pattern scans.
            Matcher page = PAGE.matcher(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
            while (page.find()) {
                // Width is x2 - x1 and height y2 - y1, so [0 0 612 792] gives 612 by 792 points.
                pages.add(new int[]{Integer.parseInt(page.group(3)) - Integer.parseInt(page.group(1)),
                        Integer.parseInt(page.group(4)) - Integer.parseInt(page.group(2))});
            }
        }
        open++;
    }

    @Implementation
    protected int getPageCount() {
        return pages.size();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Calling the Page constructor runs HostPage's shadow constructor, which adds one to open.
        PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, renderer), ClassParameter.from(int.class, index));
        HostPage host = org.robolectric.shadow.api.Shadow.extract(page);
        // An index past the pages found throws IndexOutOfBoundsException from the list.
        host.size = pages.get(index);
        return page;
    }

    @Implementation
    protected void close() {
        open--;
    }

    @Implements(PdfRenderer.Page.class)
    public static class HostPage {
        /**
         * Set by openPage just after construction; getWidth and getHeight read it.
         */
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            open++;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // Clip, transform and mode are ignored: every render is a full white page.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
            open--;
        }
    }
}
