package za.co.selvevo.connect.ghana.net.util.media;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import za.co.selvevo.connect.ghana.FNBZone;
import za.co.selvevo.connect.ghana.entity.BaseEntity;
import za.co.selvevo.connect.ghana.entity.ConnectNumber;
import za.co.selvevo.connect.ghana.entity.Key;
import za.co.selvevo.connect.ghana.entity.Parent;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;
import za.co.selvevo.connect.ghana.util.ThreadPools;

/**
 * FNBZone's media handler. It keeps the media folder (getFileHelper) and sends its files, one at a
 * time on its own thread, to the upload host at the ip and port a template or a startmediaupload
 * action names, as the holder of the current connect number. An upload opens the accept template
 * at once; when the host has the file, the completed template and request follow, else the error
 * template and request. The exchange with the host is in README ("The upload host").
 */
public class MediaUploader {

    private static final int TIMEOUT_MS = 30000;

    private final FNBZone zone;
    private ConnectNumber connectNumber;
    private MediaFileHelper fileHelper;
    private ExecutorService uploads;

    public MediaUploader(FNBZone zone) {
        this.zone = zone;
    }

    /**
     * startmediaupload: the server asks for a file of the media folder (name) to be sent to the
     * host at ip and port for parent, with the completed and error templates and requests of an
     * upload and its media type (type).
     */
    public Event handleAction(BaseEntity action) {
        String name = action.getAttribute("name", "");
        upload(zone, getFileHelper(zone).getFile(name), "", name, action.getAttribute("ip", ""),
                StringUtils.parseIntOrDefault(action.getAttribute("port", ""), -1), action.getAttribute("parent", ""), "",
                action.getAttribute("completeduiid", ""), action.getAttribute("completedrequest", ""),
                action.getAttribute("erroruiid", ""), action.getAttribute("errorrequest", ""),
                action.getAttribute("type", ""), null);
        return null;
    }

    public void setConnectNumber(ConnectNumber connectNumber) {
        this.connectNumber = connectNumber;
    }

    /**
     * The media folder, where files are kept under the names they are uploaded with.
     */
    public synchronized MediaFileHelper getFileHelper(Context context) {
        if (fileHelper == null) {
            fileHelper = new MediaFileHelper(context.getApplicationContext());
        }
        return fileHelper;
    }

    /**
     * Starts the thread the uploads run on, unless it runs.
     */
    public synchronized void prepare() {
        if (uploads == null || uploads.isShutdown()) {
            uploads = Executors.newSingleThreadExecutor(ThreadPools.factory());
        }
    }

    /**
     * Lets the upload thread end once the uploads given to it are done.
     */
    public synchronized void release() {
        if (uploads != null) {
            uploads.shutdown();
        }
    }

    /**
     * Opens the accept template (acceptUiid, acceptParent) and sends the file to the host at ip and
     * port as name, of type fileType, for uploadParent. Once the host has it, the completed
     * template is opened and the completed request sent, both for uploadParent; on any failure the
     * error ones. Empty uiids and requests are skipped. extra is not used.
     */
    public synchronized void upload(Context context, final File file, String acceptUiid, final String name,
            final String ip, final int port, final String uploadParent, String acceptParent,
            final String completedUiid, final String completedRequest, final String errorUiid,
            final String errorRequest, final String fileType, Object extra) {
        showTemplate(acceptUiid, acceptParent);
        final ConnectNumber sender = connectNumber;
        prepare();
        uploads.execute(new Runnable() {
            @Override
            public void run() {
                if (send(file, name, ip, port, uploadParent, fileType, sender)) {
                    showTemplate(completedUiid, uploadParent);
                    sendRequest(completedRequest, name, uploadParent);
                } else {
                    showTemplate(errorUiid, uploadParent);
                    sendRequest(errorRequest, name, uploadParent);
                }
            }
        });
    }

    /**
     * True when the host answered OK to the whole file.
     */
    private static boolean send(File file, String name, String ip, int port, String parent, String fileType,
            ConnectNumber sender) {
        try (Socket socket = new Socket(); InputStream in = new FileInputStream(file)) {
            socket.connect(new InetSocketAddress(ip, port), TIMEOUT_MS);
            socket.setSoTimeout(TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            String header = "UPLOAD " + name + "\ntype: " + StringUtils.nullToEmpty(fileType) + "\nparent: "
                    + StringUtils.nullToEmpty(parent) + "\nnumber: " + (sender == null ? "" : sender.number)
                    + "\nlength: " + file.length() + "\n\n";
            out.write(header.getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            out.flush();
            BufferedReader reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            return "OK".equals(reply.readLine());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fetches the template as a screen's navigate does; the screen shown then opens it.
     */
    private void showTemplate(String uiid, String parent) {
        if (!StringUtils.isEmpty(uiid)) {
            zone.sendSignedRequest("fester.ui.get", new Key(uiid), new Parent(parent));
        }
    }

    private void sendRequest(String method, String name, String parent) {
        if (!StringUtils.isEmpty(method)) {
            zone.sendRequest(name, method, new Parent(parent));
        }
    }

    public void close() {
        connectNumber = null;
        release();
    }
}
