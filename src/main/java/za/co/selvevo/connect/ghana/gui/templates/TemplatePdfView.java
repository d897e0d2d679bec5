/*
 * Shows a PDF that arrives as base64 data records and lets the user page through it and share it.
 * onCreate requests the data using the template's data type, request type and parent.
 * onListUpdated then keeps records whose "key" equals the template's page key and whose type
 * equals that data type. On Lollipop and later, the decoded PDF is written to a "pdfs" folder in
 * the app's external files directory, opened with PdfRenderer and drawn one page at a time. On
 * older versions, PNG records become in-memory page bitmaps, and a PDF record is only written to
 * the file so it can be shared. Swipes go through PdfZoomCallback, the share button sends pdfFile,
 * and onDestroy closes the renderer and deletes the folder.
 */
package za.co.selvevo.connect.ghana.gui.templates;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.DataRecord;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.gui.ZoneActivity;
import za.co.selvevo.connect.ghana.gui.util.ZoomImageView;
import za.co.selvevo.connect.ghana.util.StringUtils;

public class TemplatePdfView extends ZoneActivity {

    private static final String TAG = TemplatePdfView.class.getSimpleName();
    Button shareButton;
    RelativeLayout parentLayout;
    ZoomImageView zoomImageView;
    ProgressBar progressBar;
    private PdfRenderer pdfRenderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    Animation leftAnimation;
    Animation rightAnimation;
    private String parentId, requestType, dataType;
    private File pdfDirectory;
    File pdfFile;
    String pdfFileName = "Document.pdf";
    /**
     * Page images for versions before Lollipop, in the order they arrive; a page index is a
     * position in this list.
     */
    private List<Bitmap> bitmaps = new ArrayList<>();
    /**
     * Ids of image records already used, with dots replaced by underscores, so a repeated record
     * adds no second page.
     */
    private List<String> loadedIds = new ArrayList<>();
    int currentPageIndex = 0;
    /**
     * Set by showPage; PdfZoomCallback lets currentPageIndex move only within 0 to pageCount - 1.
     */
    int pageCount = 0;
    /**
     * Stays 0 until the first legacy image has been shown; later images are then added without
     * replacing the visible page.
     */
    private int pageShown;

    /**
     * Deleting the whole folder first keeps only the newest document. After that the file normally
     * no longer exists, so the bytes are written again. pdfFile is assigned before any I/O, so it
     * names the file even when writing fails.
     */
    private File writeToFile(String fileName, byte[] pdf) throws IOException {
        pdfFile = new File(pdfDirectory, fileName);
        deleteRecursively(pdfDirectory);
        if (!pdfDirectory.exists() || !pdfFile.exists()) {
            pdfDirectory.mkdirs();
            pdfFile.createNewFile();
            // An exception from write still closes the stream and then reaches the caller.
            FileOutputStream fos = new FileOutputStream(pdfFile);
            try {
                fos.write(pdf);
            } finally {
                fos.close();
            }
        }
        // The file is also removed when the JVM exits, in addition to the delete in onDestroy.
        pdfFile.deleteOnExit();
        return pdfFile;
    }

    /**
     * From Lollipop on, legacy is ignored and an index outside the renderer's pages does nothing.
     * On older versions, legacy true shows a page only if none has been shown yet, while false
     * always replaces the image.
     */
    private void showPage(int index, boolean legacy) {

        int apiVersion = android.os.Build.VERSION.SDK_INT;
        if (apiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if (pdfRenderer != null && pdfRenderer.getPageCount() > index && index >= 0) {
                pageCount = pdfRenderer.getPageCount();
                // PdfRenderer allows only one open page at a time, so the previous page is closed
                // before openPage.
                if (currentPage != null) {
                    try {
                        currentPage.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                currentPage = pdfRenderer.openPage(index);
                // The scale is an integer division of densityDpi by 144. For example, 480 dpi
                // gives a factor of 3, 320 dpi gives 2 and 240 dpi gives 1. Below 288 dpi the
                // factor is 1.
                int scale = Math.max(getResources().getDisplayMetrics().densityDpi / 144, 1);
                // Page size is in points. For example, a 612 x 792 page at 480 dpi (scale 3) gives
                // a 1836 x 2376 bitmap.
                Bitmap bitmap = Bitmap.createBitmap(scale * currentPage.getWidth(), scale * currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                zoomImageView.setImageBitmap(bitmap);
            }
        } else {
            // Every legacy call refreshes pageCount, so swipes reach images added since the last
            // call.
            pageCount = bitmaps.size();
            if (legacy) {

                if (pageShown == 0) {

                    zoomImageView.setImageBitmap(bitmaps.get(index));
                    pageShown = 1;
                }
            } else {
                // This branch performs no range check and relies on the callers' bounds.
                zoomImageView.setImageBitmap(bitmaps.get(index));
                zoomImageView.invalidate();
            }

        }
    }

    /**
     * Closes the open page and the renderer, which closes its file descriptor.
     */
    private void closeRenderer() {
        if (currentPage != null) {
            currentPage.close();
            currentPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
    }

    /**
     * Each child is deleted and then recursed into. A non-empty subfolder survives its first
     * delete, is emptied by the recursion, and is removed by that call's final delete. A missing
     * directory only yields a failed delete.
     */
    private void deleteRecursively(File directory) {
        if (directory.isDirectory()) {
            for (File child : directory.listFiles()) {
                child.delete();
                deleteRecursively(child);
            }
        }
        directory.delete();
    }

    @Override
    protected final void onListUpdated(String[] keys, String[] updates) {
        super.onListUpdated(keys, updates);
        int apiVersion = android.os.Build.VERSION.SDK_INT;
        // Every updated key is read back from the data handler, and only matching records are
        // used.
        for (int i = 0; i < keys.length; i++) {
            String keyName = keys[i];
            List<DataRecord> dataList = ((FNBZone) this.getApplication()).getDataHandler().getRecords(keyName);
            if (dataList != null) {
                for (DataRecord actionData : dataList) {
                    if (template == null) {
                        continue;
                    }
                    String pageKey = template.getValueOr("page", "key", null);
                    // Both the record's key and the template's page key must be non-empty before
                    // they are compared.
                    if (!StringUtils.isNotEmpty(actionData.getValue("key")) || !StringUtils.isNotEmpty(pageKey)) {
                        continue;
                    }
                    if (actionData.getValue("key").equals(pageKey)) {
                        String base64String = actionData.getValue("base64");
                        if (apiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {

                            if (dataType.equals(actionData.getType())) {
                                try {

                                    // The data-URL prefix is removed before decoding; invalid
                                    // base64 throws and reaches the outer catch, which shows the
                                    // error page.
                                    byte[] pdf = Base64.decode(base64String.replace("data:application/pdf;base64,", ""), Base64.DEFAULT);
                                    pdfDirectory.mkdirs();
                                    File file = writeToFile(pdfFileName, pdf);
                                    try {
                                        // The old renderer is closed before a new descriptor is
                                        // opened, so a document sent again replaces the one on
                                        // screen.
                                        closeRenderer();
                                        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                            pdfRenderer = new PdfRenderer(fileDescriptor);
                                            // currentPageIndex keeps its value from earlier
                                            // swipes; if the new document has fewer pages, nothing
                                            // is drawn.
                                            showPage(currentPageIndex, false);
                                            progressBar.setVisibility(View.GONE);
                                        }

                                    } catch (FileNotFoundException e) {
                                        showErrorPage(e.getMessage());
                                    } catch (IOException i_e) {
                                        showErrorPage(i_e.getMessage());
                                    }
                                } catch (Throwable t) {
                                    showErrorPage(t.getMessage());
                                }
                            }
                        } else {
                            if (dataType.equals(actionData.getType())) {
                                String id = actionData.getValue("id");
                                // For example, id "page.1" is stored as "page_1".
                                id = id.replace(".", "_");
                                if (!loadedIds.contains(id)) {
                                    loadedIds.add(id);
                                } else {
                                    continue;
                                }
                                String mimeType = actionData.getValue("mimetype");
                                if ("image/png".equals(mimeType)) {
                                    base64String = base64String.replace("data:image/png;base64,", "");
                                    byte[] image = Base64.decode(base64String, Base64.DEFAULT);
                                    if (StringUtils.isNotEmpty(base64String) && image != null) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                                        bitmaps.add(bitmap);
                                        // Passing legacy as true means only the first image is
                                        // displayed here; later ones are reached by swiping.
                                        showPage(currentPageIndex, true);
                                        progressBar.setVisibility(View.GONE);
                                    }
                                }
                                // On these versions the PDF is not rendered; it is only written
                                // out for the share button.
                                if ("application/pdf".equals(mimeType)) {

                                    byte[] pdf = Base64.decode(base64String.replace("data:application/pdf;base64,", ""), Base64.DEFAULT);

                                    try {
                                        // If writing fails, the share button does nothing, because
                                        // it needs pdfFile to exist.
                                        writeToFile(pdfFileName, pdf);
                                    } catch (Throwable t) {
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.zone_template_pdf_view;
    }

    @Override
    protected final boolean hasDrawer() {
        return false;
    }

    @Override
    protected final boolean hasMenu() {
        return false;
    }

    @Override
    protected final ZoneActivity getRootActivity() {
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentLayout = (RelativeLayout) findViewById(R.id.parent);
        shareButton = (Button) findViewById(R.id.taskbar_right);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        zoomImageView = (ZoomImageView) findViewById(R.id.zoomPdfView);
        leftAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_from_left);
        rightAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_from_right);
        // Both writeToFile and onDestroy work within this one folder.
        pdfDirectory = new File(this.getApplicationContext().getExternalFilesDir(null) + "/pdfs");
        // Requests the document. onListUpdated then picks out items whose key matches the
        // template's page key.
        if (template != null) {
            // These three values are kept in fields; onListUpdated compares each record's type
            // with dataType.
            parentId = template.getValueOr("data", "parent", null);
            requestType = template.getValueOr("data", "requesttype", null);
            dataType = template.getValueOr("data", "type", null);
            ((FNBZone) this.getApplication()).sendRequest(dataType, requestType, new Parent(parentId));
        }
        // The action bar is hidden, and the share button in the layout's taskbar takes its place.
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The callback holds this activity and changes its page index and image directly.
        zoomImageView.setZoomImageViewCallback(new PdfZoomCallback(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The renderer is closed before the folder holding its file is deleted.
        closeRenderer();
        pdfDirectory.mkdirs();
        deleteRecursively(pdfDirectory);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The share listener is set again on each resume and reads pdfFile only when it is tapped.
        shareButton.setText("SHARE");
        shareButton.setEnabled(true);
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setOnClickListener(new PdfShareClickListener(this));
    }

    /**
     * A swipe to the left shows the next page, sliding in from the right; a swipe to the right the
     * previous one.
     */
    static final class PdfZoomCallback implements ZoomImageView.ZoomImageViewCallback {
        private final TemplatePdfView activity;

        PdfZoomCallback(TemplatePdfView activity) {
            this.activity = activity;
        }

        @Override
        public void onSwipe(boolean next) {
            // For example, at page 2 a swipe with next true gives 3, which is accepted only if
            // pageCount is at least 4.
            int index = activity.currentPageIndex + (next ? 1 : -1);
            if (index >= 0 && index < activity.pageCount) {
                activity.currentPageIndex = index;
                activity.showPage(index, false);
                // A next page slides in from the right and a previous page slides in from the
                // left.
                activity.zoomImageView.startAnimation(next ? activity.rightAnimation : activity.leftAnimation);
            }
        }
    }

    /**
     * Offers the document to the apps that take a PDF.
     */
    static final class PdfShareClickListener implements View.OnClickListener {
        private final TemplatePdfView activity;

        PdfShareClickListener(TemplatePdfView activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // Returns when no document has been written yet or when the file has been deleted.
            if (activity.pdfFile == null || !activity.pdfFile.exists()) {
                return;
            }
            // The file is exposed through FileProvider under the package name plus
            // ".provider.pdf", and the receiving app is granted read access to that uri.
            Intent share = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider.pdf", activity.pdfFile))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser title is the file name, "Document.pdf".
            activity.startActivity(Intent.createChooser(share, activity.pdfFileName));
        }
    }
}
