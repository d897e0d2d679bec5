/*
 * Drives the camera, gallery and picker templates under Robolectric. open copies stubs/data into a
 * temporary folder, writes a ui.media template whose upload goes to a StandInUploadHost on this
 * machine, registers HostMediaStore for the media store's authority, then launches the app and
 * opens ui.media. A test answers each activity the screen started for a result with receiveResult,
 * and HostMediaStore.picked decides which file the media store returns. assertShown then checks
 * which template came next, and the uploaded bytes are read from the received folder.
 */
package za.co.selvevo.connect.ghana.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInUploadHost;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.gui.templates.TemplateCameraViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplateGalleryViewActivity;
import za.co.selvevo.connect.ghana.gui.templates.TemplatePickerViewActivity;
import za.co.selvevo.connect.ghana.gui.util.cropimage.CropImageActivity;

/**
 * The camera and gallery screens from the app's start against the stand-in server (stubs/data and
 * a media template naming the stand-in upload host). The camera and gallery apps are the host's:
 * their result is handed back to the screen as they would give it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    /**
     * A new folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;
    private StandInUploadHost uploads;
    private File received;

    @After
    public void stop() throws Exception {
        // host and uploads are only set once open has run, so a test failing earlier leaves them
        // null.
        if (host != null) {
            host.close();
        }
        if (uploads != null) {
            uploads.close();
        }
    }

    /**
     * Launches the app and opens the template ui.media of the screen with the upload attributes.
     */
    private ZoneActivity open(String screen, String upload) throws Exception {
        // TemporaryFolder refuses a second folder of the same name, so open can run only once per
        // test; later screens are reached by NAVIGATE clicks.
        File data = folder.newFolder("data");
        for (File file : new File("stubs/data").listFiles()) {
            Files.copy(file.toPath(), new File(data, file.getName()).toPath());
        }
        received = folder.newFolder("received");
        // The template's port is read back with getPort, so it always names the port this host is
        // on.
        uploads = new StandInUploadHost(0, received);
        // The template attribute picks the screen class, such as ui.templates.camera.view; the
        // upload element's key "file" names the received files (file.jpg, file.mp4, file.pdf), and
        // the extra attributes from the test are inserted before "/>". A cancel opens ui.start, as
        // checked throughout.
        Files.write(new File(data, "ui.media.xml").toPath(), ("<response code=\"0\"><ui id=\"ui.media\" template=\"ui.templates."
                + screen + ".view\" showview=\"true\"><upload key=\"file\" ip=\"127.0.0.1\" port=\"" + uploads.getPort()
                + "\" parent=\"uploads\" completeduiid=\"ui.upload.completed\" erroruiid=\"ui.upload.failed\""
                + " maxsizeuiid=\"ui.upload.toolarge\" " + upload + "/><accept uiid=\"ui.upload.accepted\" parent=\"uploads\"/>"
                + "<cancel uiid=\"ui.start\" parent=\"media\"/></ui></response>").getBytes(StandardCharsets.UTF_8));
        // Registered before the app starts, so every media store call from the screens reaches
        // HostMediaStore.
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        host = new AppHost(data);
        host.launch();
        ((ZoneActivity) host.next()).onClick(null, "NAVIGATE", "ui.media", "start");
        return (ZoneActivity) host.next();
    }

    private static File picture(File file, int width, int height) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the given size; PNG ignores the quality of 100.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Brings up the screens the app opens until the one of the template, the upload's accept template first.
     */
    private ZoneActivity assertShown(String uiid) throws Exception {
        ZoneActivity screen = (ZoneActivity) host.next();
        // The accept template may come first; at most one such screen is skipped, and only when it
        // is not the one expected.
        if ("ui.upload.accepted".equals(screen.template.id) && !"ui.upload.accepted".equals(uiid)) {
            screen = (ZoneActivity) host.next();
        }
        assertEquals(uiid, screen.template.id);
        return screen;
    }

    @Test
    public void aPhotoIsCroppedSquareScaledAndUploadedThenTheCompletedTemplateShown() throws Exception {
        // crop is on and both maximums are 100, so the 400 by 200 photo should come out as 100 by
        // 100.
        ZoneActivity camera = open("camera", "mediatype=\"image\" crop=\"true\" maxwidth=\"100\" maxheight=\"100\"");
        assertTrue(camera instanceof TemplateCameraViewActivity);
        Intent capture = AppHost.startedForResult(camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written where the capture intent's EXTRA_OUTPUT points, as the camera
        // would, before the OK result with no data.
        picture(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 400, 200);
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);

        // After the capture the screen starts the crop activity; it is run here, saved, and its
        // result handed back.
        Intent cropping = AppHost.startedForResult(camera);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        crop.findViewById(R.id.save).performClick();
        ShadowActivity cropped = shadowOf(crop);
        shadowOf(camera).receiveResult(cropping, cropped.getResultCode(), cropped.getResultIntent());

        assertShown("ui.upload.completed");
        Bitmap uploaded = BitmapFactory.decodeFile(new File(received, "file.jpg").getPath());
        assertEquals(100, uploaded.getWidth());
        assertEquals(100, uploaded.getHeight());
        // The upload host saw the media type sent as "type: image".
        assertTrue(uploads.received.contains("type: image"));
    }

    @Test
    public void aVideoCapturedWhileTheScreenIsRecreatedIsCopiedAndUploaded() throws Exception {
        ZoneActivity camera = open("camera", "mediatype=\"video\"");
        Intent capture = AppHost.startedForResult(camera);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // made again (a rotation) while the capture is in front: no second capture
        camera = (ZoneActivity) host.recreate(camera);
        assertNull(shadowOf(camera.getApplication()).getNextStartedActivity());
        File video = folder.newFile("video.mp4");
        Files.write(video.toPath(), "video".getBytes(StandardCharsets.UTF_8));
        // A video result carries the file's uri as data, and its bytes arrive unchanged as
        // file.mp4.
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));

        assertShown("ui.upload.completed");
        assertArrayEquals("video".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(received, "file.mp4").toPath()));
    }

    @Test
    public void aCancelledCaptureOpensTheCancelTemplate() throws Exception {
        ZoneActivity camera = open("camera", "mediatype=\"image\"");
        // A cancelled capture leads to the cancel template, ui.start.
        shadowOf(camera).receiveResult(AppHost.startedForResult(camera), Activity.RESULT_CANCELED, null);

        assertShown("ui.start");
    }

    /**
     * The device's media store as the screens use it: a file handed to the camera is scanned as
     * itself, and the picked file's row gives its path (no row for none).
     */
    public static final class HostMediaStore extends ContentProvider {

        /**
         * Static, so it holds across screens and tests; each test sets it before a result arrives.
         * Null makes query return no row.
         */
        static String picked;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor row = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            if (picked != null) {
                row.addRow(new Object[]{picked});
            }
            return row;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /**
     * Picks the file in the gallery (null: one the media store has no row for), which gives its
     * media store uri.
     */
    private static void pick(ZoneActivity gallery, File file) {
        // The gallery must have started an ACTION_PICK; its result is one fixed content uri, which
        // HostMediaStore resolves through picked.
        Intent picking = AppHost.startedForResult(gallery);
        assertEquals(Intent.ACTION_PICK, picking.getAction());
        HostMediaStore.picked = file == null ? null : file.getPath();
        shadowOf(gallery).receiveResult(picking, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/file/1")));
    }

    @Test
    public void aPickedImageIsCompressedAndUploadedThenTheCompletedTemplateShown() throws Exception {
        ZoneActivity gallery = open("gallery", "mediatype=\"image\" maxwidth=\"100\" maxheight=\"100\"");
        assertTrue(gallery instanceof TemplateGalleryViewActivity);
        // With both maximums 100, the 400 by 200 image scales by min(100/400, 100/200) = 0.25 to
        // 100 by 50, keeping its shape.
        pick(gallery, picture(folder.newFile("picked.png"), 400, 200));

        assertShown("ui.upload.completed");
        Bitmap uploaded = BitmapFactory.decodeFile(new File(received, "file.jpg").getPath());
        assertEquals(100, uploaded.getWidth());
        assertEquals(50, uploaded.getHeight());
    }

    @Test
    public void aPickedVideoIsCopiedAndUploaded() throws Exception {
        // No attributes, so the template gives no media type and the screen takes the picked video
        // as it is.
        ZoneActivity gallery = open("gallery", "");
        File video = folder.newFile("picked.mp4");
        Files.write(video.toPath(), "video".getBytes(StandardCharsets.UTF_8));
        pick(gallery, video);

        assertShown("ui.upload.completed");
        assertArrayEquals("video".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(received, "file.mp4").toPath()));
        // The picked file is still there after the upload: it is copied, not moved.
        assertTrue(video.exists());
    }

    @Test
    public void aPickTheMediaStoreHasNoRowForOpensTheCancelTemplate() throws Exception {
        // A null pick leaves the cursor empty, which the gallery treats as cancelled.
        pick(open("gallery", "mediatype=\"image\""), null);

        assertShown("ui.start");
    }

    @Test
    public void aGalleryRecreatedWhileThePickerIsOpenStartsNoOtherAndUploadsThePick() throws Exception {
        ZoneActivity gallery = open("gallery", "mediatype=\"image\"");
        Intent picking = AppHost.startedForResult(gallery);
        // Recreating while the picker is open must start nothing new; the new screen receives the
        // old intent's result and uploads it.
        gallery = (ZoneActivity) host.recreate(gallery);
        assertNull(shadowOf(gallery.getApplication()).getNextStartedActivity());
        HostMediaStore.picked = picture(folder.newFile("picked.png"), 40, 20).getPath();
        shadowOf(gallery).receiveResult(picking, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/1")));

        assertShown("ui.upload.completed");
    }

    @Test
    public void aFileOverTheMaximumSizeOpensTheMaxSizeTemplateAndIsNotUploaded() throws Exception {
        ZoneActivity gallery = open("gallery", "mediatype=\"image\" maxsize=\"10\"");
        // The 400 by 200 PNG is over the maxsize of 10, so the max size template opens and nothing
        // reaches the upload host.
        pick(gallery, picture(folder.newFile("picked.png"), 400, 200));

        assertShown("ui.upload.toolarge");
        assertFalse(new File(received, "file.jpg").exists());
    }

    /**
     * Picks the file in the system's chooser (null: one the media store has no row for), which
     * gives its media store uri, after checking what the picker asked for; the picker's intent.
     */
    private static Intent choose(ZoneActivity picker, String type, File file) {
        // The picker starts a system chooser; the GET_CONTENT intent it wraps is under
        // EXTRA_INTENT, and the result goes back against the chooser.
        Intent chooser = AppHost.startedForResult(picker);
        Intent picking = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picking.getAction());
        assertEquals(type, picking.getType());
        HostMediaStore.picked = file == null ? null : file.getPath();
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/file/1")));
        return picking;
    }

    @Test
    public void aChosenFileOfTheTemplatesMediaTypeIsUploaded() throws Exception {
        // The picker screens need write access to external storage, granted before the screen
        // opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZoneActivity picker = open("picker", "mediatype=\"pdf\"");
        assertTrue(picker instanceof TemplatePickerViewActivity);
        File document = folder.newFile("picked.pdf");
        Files.write(document.toPath(), "%PDF-1.4".getBytes(StandardCharsets.UTF_8));
        // mediatype "pdf" asks for application/pdf; the chosen bytes arrive as file.pdf, sent with
        // "type: file".
        choose(picker, "application/pdf", document);

        assertShown("ui.upload.completed");
        assertArrayEquals("%PDF-1.4".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(received, "file.pdf").toPath()));
        assertTrue(uploads.received.contains("type: file"));
    }

    @Test
    public void aFilePickerAsksForAnyTypeAndAChoiceWithNoFileOpensTheCancelTemplate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mediatype "file" asks for any type; a choice the media store has no row for opens
        // ui.start.
        choose(open("picker", "mediatype=\"file\""), "*/*", null);

        assertShown("ui.start");
    }

    @Test
    public void anOversizedChoiceOpensTheMaxSizeTemplateAndACancelOrRefusalTheCancelTemplate() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ZoneActivity picker = open("picker", "maxsize=\"4\"");
        assertArrayEquals(new String[]{"image/*", "video/*"},
                choose(picker, "*/*", picture(folder.newFile("picked.png"), 40, 20)).getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        ZoneActivity shown = assertShown("ui.upload.toolarge");
        assertFalse(new File(received, "file.png").exists());

        // ui.media is opened again by NAVIGATE from the shown screen, since open cannot run twice.
        shown.onClick(null, "NAVIGATE", "ui.media", "start");
        picker = (ZoneActivity) host.next();
        shadowOf(picker).receiveResult(AppHost.startedForResult(picker), Activity.RESULT_CANCELED, null);
        shown = assertShown("ui.start");

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shown.onClick(null, "NAVIGATE", "ui.media", "start");
        picker = (ZoneActivity) host.next();
        // Takes the next started activity off the list before the permission answer is given.
        shadowOf(picker.getApplication()).getNextStartedActivity();
        // A denied storage permission for request code 3 leads to the cancel template, ui.start.
        picker.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertShown("ui.start");
    }
}
