/*
 * Wraps the platform's default TLS factory so that connecting can time out. A plain socket
 * connects within the timeout, is then layered with TLS, and runs its handshake before it is
 * returned. Every overload that takes an address ignores it and dials the factory's host on the
 * given port, and local bindings are dropped.
 */
package fnb.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets from the platform's default factory, trusting what the platform trusts. Each socket
 * connects within the timeout (to the factory's host when only an address is given).
 */
public class TimeoutSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
    private final String host;
    private final int timeout;

    public TimeoutSslSocketFactory(String host, int timeout) {
        this.host = host;
        this.timeout = timeout;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket plain = new Socket();
        // The timeout is in milliseconds; as with Socket.connect, 0 waits without limit.
        plain.connect(new InetSocketAddress(host, port), timeout);
        // With autoClose true, closing the TLS socket also closes the plain one beneath it.
        return createSocket(plain, host, port, true);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket secure = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
        // Running the handshake here makes certificate and protocol failures surface as an
        // IOException from createSocket.
        secure.startHandshake();
        return secure;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        // Only the port of this call is used; the connection goes to the host name given to the
        // constructor.
        return createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return createSocket(host, port);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }
}
