package za.co.selvevo.connect.itt.net;

import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fnb.listeners.StateListener;
import fnb.ssl.TimeoutSslSocketFactory;
import fnb.support.ConnectionHandler;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.itt.FNBApp;
import za.co.selvevo.connect.itt.entity.ServerEndpoint;
import za.co.selvevo.connect.itt.net.packets.ConnectionPacket;
import za.co.selvevo.connect.itt.net.packets.Packet;
import za.co.selvevo.connect.itt.util.Analytics;
import za.co.selvevo.connect.itt.util.Event;
import za.co.selvevo.connect.itt.util.EventType;

/**
 * Single shared instance via getInstance, holding at most one TLS socket and its two streams.
 */
public class ConnectionManager {
  private static final String TAG = ConnectionManager.class.getSimpleName();
  private static final ConnectionManager INSTANCE = new ConnectionManager();

  ConnectionHandler handler = null;
  Queue<Packet> packetQueue = new ConcurrentLinkedQueue<Packet>();
  private ConnectionPacket pendingPacket = null;
  private SSLSocket socket = null;
  DataOutputStream outputStream = null;
  DataInputStream inputStream = null;
  StateListener stateListener;

  private ConnectionManager() {
  }

  /**
   * Returns the non-empty systemtime attribute of a welcome element. The tag name is compared
   * case-insensitively and the attribute name exactly. If several welcome elements carry one, the
   * last wins. Returns null if none does.
   */
  private static String parseSystemTime(String systemTimePacket) {
    String systemTime = null;
    try {
      XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
      parserFactory.setNamespaceAware(false);
      XmlPullParser parser = parserFactory.newPullParser();
      parser.setInput(new StringReader(systemTimePacket));
      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG && "welcome".equalsIgnoreCase(parser.getName())) {
          for (int i = 0; i < parser.getAttributeCount(); i++) {
            String attributeName = parser.getAttributeName(i);
            String attributeValue = parser.getAttributeValue(i);
            if (attributeName != null && attributeName.length() > 0
                && attributeValue != null && attributeValue.length() > 0
                && attributeName.equals("systemtime")) {
              systemTime = attributeValue;
              break;
            }
          }
        }
        eventType = parser.next();
      }
    } catch (XmlPullParserException | IOException e) {
      // a malformed welcome packet yields no system time
    }
    return systemTime;
  }

  public static ConnectionManager getInstance() {
    return INSTANCE;
  }

  /**
   * Reads exactly length bytes in chunks of up to 8192; the buffer grows only as data arrives, so
   * a large bogus length does not allocate up front. For example, 20000 reads 8192, 8192, then
   * 3616. Length 0 gives an empty array, and an early end of stream throws EOFException.
   */
  private static byte[] readFrame(DataInputStream in, int length) throws IOException {
    if (length < 0) {
      throw new IOException("Invalid frame length: " + length);
    }
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
    int remaining = length;
    while (remaining > 0) {
      int read = in.read(chunk, 0, Math.min(remaining, chunk.length));
      if (read < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, read);
      remaining -= read;
    }
    return out.toByteArray();
  }

  /**
   * Both services are stopped before the streams close. Each close failure is ignored so the later
   * closes still run, and every field ends null so isConnected reports false.
   */
  private void closeConnection(Context context) {
    context.stopService(new Intent(context, IncomingConnectionService.class));
    context.stopService(new Intent(context, OutgoingConnectionService.class));
    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException e) {
        // ignored while closing
      }
    }
    inputStream = null;
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException e) {
        // ignored while closing
      }
    }
    outputStream = null;
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // ignored while closing
      }
    }
    socket = null;
  }

  final void onConnectionLost(Context context) {
    closeConnection(context);
    // Code 999 marks a lost connection in analytics.
    Analytics.getInstance().track(
        new Event(EventType.CM_ERROR)
            .putInt("code", 999)
            .putString("message", context.getString(R.string.connectivity_lost))
    );
  }

  public final boolean connect(FNBApp app, ServerEndpoint endpoint) {
    boolean result = false;
    String host = endpoint.host;
    int port = endpoint.port;
    // Only ports 2 to 65534 and a non-empty host are tried; anything else returns false without a
    // socket.
    if (host != null && host.length() > 0 && port > 1 && port < 65535) {
      SSLSocketFactory factory = new TimeoutSslSocketFactory(host, 35000);
      try {
        socket = (SSLSocket) factory.createSocket(host, port);
        socket.setSoLinger(false, 0);
        socket.setKeepAlive(true);
        // The same 35 s bound applies to reads, so a silent server makes readInt fail rather than
        // block forever.
        socket.setSoTimeout(35000);
        inputStream = new DataInputStream(socket.getInputStream());
        outputStream = new DataOutputStream(socket.getOutputStream());
        // The first frame is a 4-byte big-endian length followed by that many bytes of welcome
        // XML, decoded with the platform default charset.
        int systemTimeLength = inputStream.readInt();
        byte[] buffer = readFrame(inputStream, systemTimeLength);
        String systemTime = parseSystemTime(new String(buffer));
        if (systemTime == null || systemTime.length() == 0) {
          // A handshake without a system time counts as a failed connect.
          closeConnection(app.getApplicationContext());
        } else {
          app.systemTime = systemTime;
          result = true;
        }
      } catch (Throwable e) {
        // Any failure, including a timeout, closes everything and leaves the result false.
        closeConnection(app.getApplicationContext());
      }
    }
    if (result && inputStream != null) {
      // The incoming service is started only after a successful handshake, and always with
      // send_request set.
      Intent incomingConnectionService = new Intent(app.getApplicationContext(), IncomingConnectionService.class);
      incomingConnectionService.putExtra("send_request", true);
      app.getApplicationContext().startService(incomingConnectionService);
    }
    return result;
  }

  public final boolean isConnected() {
    // False before the first connect and after any close, since closeConnection always clears
    // outputStream.
    return outputStream != null;
  }
}
