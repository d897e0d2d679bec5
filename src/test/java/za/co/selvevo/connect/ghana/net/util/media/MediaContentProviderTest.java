/*
 * Tests, through the app's ContentResolver, that the media provider returns the bytes of a file
 * copied into the media folder and refuses to open it for writing. It also checks that names
 * leaving the folder, and names that do not exist, fail with FileNotFoundException.
 */
package za.co.selvevo.connect.ghana.net.util.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import za.co.selvevo.connect.ghana.FNBZone;

/**
 * The media provider serves what the media folder holds, read-only, and nothing outside it.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaContentProviderTest {

    /**
     * The provider's authority; a file name is appended as the path.
     */
    private static final String MEDIA = "content://za.co.selvevo.connect.ghana.provider.media/";

    private final FNBZone zone = (FNBZone) RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = zone.getContentResolver();

    @Test
    public void servesAnUploadedFileReadOnly() throws Exception {
        File picked = new File(zone.getCacheDir(), "picked");
        Files.write(picked.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        // Copies the picked file into the media folder under the name the URI then asks for.
        zone.getMediaHandler().getFileHelper(zone).copyFile(picked, "abc.jpg");

        try (InputStream in = resolver.openInputStream(Uri.parse(MEDIA + "abc.jpg"))) {
            assertArrayEquals("picture".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
        try (OutputStream out = resolver.openOutputStream(Uri.parse(MEDIA + "abc.jpg"))) {
            // Writing must fail, either at openOutputStream or at the write; reaching fail means
            // the file was written.
            out.write(1);
            fail("written");
        } catch (IOException expected) {
        }
    }

    @Test
    public void refusesNamesOutsideTheMediaFolder() throws Exception {
        // A real file is placed in the parent of the media folder, so an escape would find
        // something to open and the failure shows a refusal, not a missing file.
        File secret = new File(zone.getMediaHandler().getFileHelper(zone).getFile("..").getCanonicalFile(), "secret");
        Files.write(secret.toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        // "..%2Fsecret" encodes a slash inside one path segment, ".." names the parent itself, and
        // missing.jpg is a plain missing file inside the folder.
        for (String name : new String[]{"..%2Fsecret", "..", "missing.jpg"}) {
            try {
                resolver.openInputStream(Uri.parse(MEDIA + name)).close();
                fail(name);
            } catch (FileNotFoundException expected) {
            }
        }
    }
}
