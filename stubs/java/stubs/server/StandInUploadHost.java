// Stand-in for the upload host the templates name (not the real one): a small plain TCP server on
// this machine that takes the files MediaUploader sends and keeps them in a folder.
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on a port of this machine. Each connection sends one upload: the line
 * {@code UPLOAD <name>}, header lines {@code type: }, {@code parent: }, {@code number: } and
 * {@code length: <bytes>}, an empty line, then that many bytes. The host writes them to
 * {@code <folder>/<name>} and answers {@code OK}, or {@code ERROR <reason>} when the request is
 * malformed, the name is not a plain file name, or the bytes end early. Lines end with \n, UTF-8.
 *
 * Start: java -cp target/classes stubs.server.StandInUploadHost PORT FOLDER
 */
public final class StandInUploadHost {

    private final File folder;
    private final ServerSocket server;
    /**
     * The request line and header lines of every upload, in order.
     */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    public StandInUploadHost(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accepting = new Thread(this::accept, "upload-host");
        accepting.setDaemon(true);
        accepting.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                String answer = receive(client.getInputStream());
                OutputStream out = client.getOutputStream();
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // closed, or the client went away: wait for the next one
            }
        }
    }

    private String receive(InputStream in) throws IOException {
        String request = readLine(in);
        received.add(request);
        long length = -1;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            received.add(line);
            if (line.startsWith("length: ")) {
                length = Long.parseLong(line.substring(8).trim());
            }
        }
        if (!request.startsWith("UPLOAD ") || length < 0) {
            return "ERROR malformed request";
        }
        String name = request.substring(7);
        if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
            return "ERROR bad name";
        }
        try (OutputStream out = new FileOutputStream(new File(folder, name))) {
            byte[] buffer = new byte[8192];
            while (length > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
                if (read < 0) {
                    return "ERROR file ended early";
                }
                out.write(buffer, 0, read);
                length -= read;
            }
        }
        return "OK";
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new IOException("connection ended");
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StandInUploadHost host = new StandInUploadHost(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("upload host on port " + host.getPort() + ", files in " + args[1]);
        Thread.currentThread().join();
    }
}
