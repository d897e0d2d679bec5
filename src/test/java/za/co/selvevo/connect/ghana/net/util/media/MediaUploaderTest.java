/*
 * Tests the startmediaupload action. startMediaUpload copies a file into the media folder and
 * dispatches the action with the upload host's port, the parent p1, and templates and requests for
 * success and failure. The app's outcome is read from its cm.request broadcasts. assertOutcome
 * checks that the first two are the template fetch and the request for the expected outcome, each
 * with parent p1. One test uploads to a live host, one to a port with no listener, and one copies
 * onto a name already taken by a directory.
 */
package za.co.selvevo.connect.ghana.net.util.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInUploadHost;
import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.cache.elements.GenericElement;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.net.CMTest;

/**
 * The server's startmediaupload action sends a file of the media folder to the upload host.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaUploaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final FNBZone zone = (FNBZone) RuntimeEnvironment.getApplication();

    /**
     * Fills the media folder first, so the action names a file that exists there.
     */
    private void startMediaUpload(int port) throws Exception {
        File picked = folder.newFile();
        Files.write(picked.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        zone.getMediaHandler().getFileHelper(zone).copyFile(picked, "abc.jpg");
        zone.dispatchAction(GenericElement.fromXml("<startmediaupload name=\"abc.jpg\" ip=\"127.0.0.1\" port=\"" + port
                + "\" parent=\"p1\" completeduiid=\"ui.done\" completedrequest=\"fester.media.done\""
                + " erroruiid=\"ui.failed\" errorrequest=\"fester.media.failed\" type=\"image\"/>"));
    }

    /**
     * Waits for the uploader's two requests: the template it fetches, then the request it sends.
     */
    private void assertOutcome(String uiid, String request) throws Exception {
        // Waits for at least two requests, but checks only the first two and the parent of each
        // one sent.
        CMTest.waitFor(() -> requests().size() >= 2);
        List<Intent> sent = requests();
        assertEquals("fester.ui.get", sent.get(0).getStringExtra("request"));
        assertEquals(uiid, ((Key) sent.get(0).getParcelableExtra("key")).id);
        assertEquals(request, sent.get(1).getStringExtra("request"));
        for (Intent intent : sent) {
            assertEquals("p1", ((Parent) intent.getParcelableExtra("parent")).id);
        }
    }

    /**
     * Taken from every broadcast the app has sent so far, in send order, keeping only cm.request.
     */
    private List<Intent> requests() {
        return shadowOf(zone).getBroadcastIntents().stream()
                .filter(intent -> "za.co.selvevo.connect.ghana.action.cm.request".equals(intent.getAction()))
                .collect(Collectors.toList());
    }

    @Test
    public void sendsTheFileAndOpensTheCompletedTemplate() throws Exception {
        File received = folder.newFolder("host");
        // The upload host listens on a free port and writes each upload it receives into received.
        StandInUploadHost host = new StandInUploadHost(0, received);
        try {
            startMediaUpload(host.getPort());
            assertOutcome("ui.done", "fester.media.done");
            assertArrayEquals("picture".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(received, "abc.jpg").toPath()));
            // The host records the headers it was sent, and the parent reaches it as "parent: p1".
            assertTrue(host.received.contains("parent: p1"));
        } finally {
            // Closed in finally, so the port is released even when an assertion fails.
            host.close();
        }
    }

    @Test
    public void aFileThatCannotBeCopiedIntoTheMediaFolderIsKept() throws Exception {
        File picked = folder.newFile();
        Files.write(picked.toPath(), "picture".getBytes(StandardCharsets.UTF_8));
        MediaFileHelper helper = zone.getMediaHandler().getFileHelper(zone);
        // A directory takes the target name, so the copy cannot write a file there.
        helper.getFile("taken.jpg").mkdir();
        helper.copyFile(picked, "taken.jpg");
        // The picked file still holds its bytes after the failed copy.
        assertArrayEquals("picture".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(picked.toPath()));
    }

    @Test
    public void anUnreachableHostOpensTheErrorTemplate() throws Exception {
        int port;
        // Binds a free port and closes it at once, leaving a port with no listener for the upload
        // to fail against.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        startMediaUpload(port);
        assertOutcome("ui.failed", "fester.media.failed");
    }
}
