package za.co.selvevo.connect.ghana.net;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Timer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import fnb.ssl.TimeoutSslSocketFactory;
import za.co.selvevo.connect.ghana.R;
import za.co.selvevo.connect.ghana.entity.WatchData;
import za.co.selvevo.connect.ghana.entity.WatchDevice;
import za.co.selvevo.connect.ghana.net.packets.ClientPacket;
import za.co.selvevo.connect.ghana.net.packets.ConnectionPacket;
import za.co.selvevo.connect.ghana.util.BroadcastActions;
import za.co.selvevo.connect.ghana.util.Event;
import za.co.selvevo.connect.ghana.util.StringUtils;

/**
 * One connection of CM to its server, holding at most one TLS socket and its two streams. The
 * thread that calls connect reads the server's frames until the session is closed; a lost link is
 * retried after CM's retry delays.
 */
final class ConnectionSession {
  private static final String TAG = ConnectionSession.class.getSimpleName();
  /**
   * Pings keep a quiet link inside the 35 s read timeout.
   */
  static final long PING_INTERVAL = 30000L;

  private final CM cm;
  private final ConnectionPacket packetFactory;
  private final Timer pingTimer = new Timer(true);
  private volatile boolean closed;
  String host;
  int port;
  private SSLSocket socket = null;
  DataOutputStream outputStream = null;
  DataInputStream inputStream = null;

  ConnectionSession(CM cm, ConnectionPacket packetFactory) {
    this.cm = cm;
    this.packetFactory = packetFactory;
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
   * Each close failure is ignored so the later closes still run, and every field ends null so
   * isConnected reports false.
   */
  private void closeConnection() {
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
    closeConnection();
    // Code 999 marks a lost connection.
    context.sendBroadcast(
        new Event(BroadcastActions.CM_ERROR)
            .putExtra("code", 999)
            .putExtra("message", context.getString(R.string.connectivity_lost))
    );
  }

  /**
   * Opens the socket and reads the welcome; true when the server is reached.
   */
  private boolean open() {
    boolean result = false;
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
          closeConnection();
        } else {
          result = true;
        }
      } catch (Throwable e) {
        // Any failure, including a timeout, closes everything and leaves the result false.
        closeConnection();
      }
    }
    return result;
  }

  /**
   * Connects, sends the start request, then reads until the session is closed. Runs on the
   * connect task's thread.
   */
  void connect(String host, int port, String type, String uiId, String parentId, String event, int command,
      String uuid, String major, String minor, boolean watch, WatchDevice device, WatchData data,
      String tokenKey, String replenishRequest) {
    this.host = host;
    this.port = port;
    if (StringUtils.isEmpty(host) || port < 2 || port > 65534) {
      cm.onUnavailable(this);
      return;
    }
    cm.onConnecting(this);
    if (!retry()) {
      cm.onConnectFailed(this, CM.connectivityLostMessage, CM.cmHtml);
      return;
    }
    // The start request follows what the service was started for.
    if (!StringUtils.isEmpty(uuid)) {
      cm.sendBeaconTrigger(type, parentId, event, uuid, major, minor);
    } else if (!StringUtils.isEmpty(event)) {
      cm.sendGeofenceTrigger(type, parentId, event);
    } else if (!StringUtils.isEmpty(tokenKey)) {
      cm.sendTokenReplenish(type, parentId, tokenKey, replenishRequest);
    } else if ("fester.ui.get".equals(type)) {
      cm.sendUiGet(this, uiId, parentId, null, watch, device, data);
    } else {
      cm.sendPushAck(type, parentId);
    }
    cm.sendPendingRequest();
    while (!closed) {
      try {
        int length = inputStream.readInt();
        cm.onMessageReceived(this, new String(readFrame(inputStream, length)));
      } catch (Throwable e) {
        if (closed) {
          break;
        }
        onConnectionLost(cm);
        cm.onOffline(this);
        if (!retry()) {
          cm.hostReachable = false;
          cm.onDisconnected(this);
          break;
        }
        cm.sendPendingRequest();
      }
    }
  }

  /**
   * Tries to open the link after each of CM's retry delays in turn; on success the session is
   * online and pings.
   */
  private boolean retry() {
    for (long delay : CM.retryDelays) {
      try {
        Thread.sleep(delay);
      } catch (InterruptedException e) {
        return false;
      }
      if (closed) {
        return false;
      }
      if (open()) {
        cm.hostReachable = true;
        cm.onOnline();
        PingTask ping = new PingTask(cm);
        PingTask previous = cm.pingTask.getAndSet(ping);
        if (previous != null) {
          previous.cancel();
        }
        try {
          pingTimer.schedule(ping, PING_INTERVAL, PING_INTERVAL);
        } catch (IllegalStateException closedMeanwhile) {
          // close() cancelled the timer while the link opened
          return false;
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Writes the packet as one frame on CM's executor; with close set, the session closes after it.
   */
  void send(final ClientPacket packet, final boolean close) {
    cm.executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          byte[] frame = packet.toXml().getBytes("UTF-8");
          synchronized (ConnectionSession.this) {
            if (outputStream != null) {
              outputStream.writeInt(frame.length);
              outputStream.write(frame);
              outputStream.flush();
            }
          }
        } catch (Throwable e) {
          // the read loop notices a broken link
        }
        if (close) {
          close();
        }
      }
    });
  }

  void close() {
    closed = true;
    pingTimer.cancel();
    closeConnection();
  }

  public final boolean isConnected() {
    // False before the first connect and after any close, since closeConnection always clears
    // outputStream.
    return outputStream != null;
  }
}
