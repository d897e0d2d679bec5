// Stand-in for the app's server (not the real one): a small plain TLS server on this machine that
// speaks CM's framing and answers from files, so the app can be run and tested without the server.
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Listens on a port of this machine with the certificate of a PKCS12 key store. Each connection
 * gets a welcome frame with the system time, then every frame (a 4-byte big-endian length and that
 * many bytes of UTF-8 XML) is answered:
 * - {@code <event type="ping"/>} is acked with the same element; other events get no answer;
 * - {@code <request type id>} is answered with the response file of the data folder named for the
 *   request: for fester.ui.get its key's id (the uiid), else its type; {@code name_key.xml} when the
 *   request carries a moredata element with a key (the next page of a list) and that file exists,
 *   else {@code name_parent.xml} when the request has a parent element with an id and that file
 *   exists, else {@code name.xml}. The
 *   file's root is {@code <response ...>}; the server adds the request's method and id to it. With
 *   no such file the answer is a response with code 404.
 *
 * Start: java -cp target/classes stubs.server.StandInServer PORT DATA_FOLDER KEYSTORE PASSWORD
 */
public final class StandInServer {

    private final File data;
    private final ServerSocket server;
    private final List<Socket> clients = new CopyOnWriteArrayList<Socket>();
    /**
     * Every frame the clients sent, in order.
     */
    public final List<String> received = new CopyOnWriteArrayList<String>();

    public StandInServer(int port, File data, File keyStore, char[] password) throws Exception {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("localhost", port));
        Thread accepter = new Thread(this::accept, "stand-in server");
        accepter.setDaemon(true);
        accepter.start();
    }

    public static void main(String[] args) throws Exception {
        new StandInServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]), args[3].toCharArray());
        System.out.println("stand-in server on localhost:" + args[0] + ", answering from " + args[1]);
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /**
     * Closes the port and every connection, as a server that goes away.
     */
    public void stop() throws IOException {
        server.close();
        for (Socket client : clients) {
            client.close();
        }
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket client = server.accept();
                clients.add(client);
                Thread serving = new Thread(() -> serve(client), "stand-in client");
                serving.setDaemon(true);
                serving.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            send(out, "<welcome systemtime=\"" + System.currentTimeMillis() + "\"/>");
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String xml = new String(frame, StandardCharsets.UTF_8);
                received.add(xml);
                String answer = answer(xml);
                if (answer != null) {
                    send(out, answer);
                }
            }
        } catch (Exception e) {
            // the client went
        } finally {
            clients.remove(client);
        }
    }

    private static void send(DataOutputStream out, String xml) throws IOException {
        byte[] frame = xml.getBytes(StandardCharsets.UTF_8);
        out.writeInt(frame.length);
        out.write(frame);
        out.flush();
    }

    private String answer(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        if ("event".equals(root.getTagName())) {
            return "ping".equals(root.getAttribute("type")) ? "<event type=\"ping\"/>" : null;
        }
        String type = root.getAttribute("type");
        String name = "fester.ui.get".equals(type) ? childAttribute(root, "key", "id") : type;
        String parent = childAttribute(root, "parent", "id");
        String page = childAttribute(root, "moredata", "key");
        File file = new File(data, name + "_" + page + ".xml");
        if (page.isEmpty() || !file.isFile()) {
            file = new File(data, name + "_" + parent + ".xml");
            if (parent.isEmpty() || !file.isFile()) {
                file = new File(data, name + ".xml");
            }
        }
        String head = "<response method=\"" + escape(type) + "\" id=\"" + escape(root.getAttribute("id")) + "\"";
        if (!file.isFile()) {
            return head + " code=\"404\" message=\"" + escape("no file for " + name) + "\"/>";
        }
        String response = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        int start = response.indexOf("<response") + "<response".length();
        return head + response.substring(start);
    }

    /**
     * The attribute of the request's child element with the tag, or "".
     */
    private static String childAttribute(Element request, String tag, String attribute) {
        for (Node child = request.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && tag.equals(((Element) child).getTagName())) {
                return ((Element) child).getAttribute(attribute);
            }
        }
        return "";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
