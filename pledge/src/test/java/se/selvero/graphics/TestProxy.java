/*
 * Accepts one connection at a time on a daemon thread and handles a single request before closing
 * it. handle parses the request line and headers itself. An absolute http URL is recorded,
 * forwarded directly with HttpURLConnection, and its status and body are returned. Any other
 * target gets the PAC script. Every reply carries Content-Length and Connection: close.
 */
package se.selvero.graphics;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A forwarding HTTP proxy on 127.0.0.1 that records the URLs it forwards. A request that is not
 * for another server gets a PAC script that names this proxy.
 */
final class TestProxy {

    /**
     * The accept thread adds to this list while tests read and clear it, so it is a copy-on-write
     * list.
     */
    final List<String> forwarded = new CopyOnWriteArrayList<String>();
    private final ServerSocket server;

    TestProxy() throws Exception {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            // stop closes the socket, so accept throws; the error is dropped and the loop
            // condition then ends the thread.
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    handle(socket);
                } catch (Exception e) {
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    int port() {
        return server.getLocalPort();
    }

    String pacUrl() {
        return "http://127.0.0.1:" + port() + "/proxy.pac";
    }

    void stop() throws Exception {
        server.close();
    }

    private void handle(Socket socket) throws Exception {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        // Through a proxy the target is an absolute URL; a direct request, such as the PAC
        // download, carries only a path.
        String[] request = readLine(in).split(" ");
        String type = null;
        int length = 0;
        for (String header; !(header = readLine(in)).isEmpty(); ) {
            String name = header.substring(0, header.indexOf(':')).trim();
            String value = header.substring(header.indexOf(':') + 1).trim();
            if (name.equalsIgnoreCase("Content-Type")) {
                type = value;
            } else if (name.equalsIgnoreCase("Content-Length")) {
                // Only Content-Type and Content-Length are kept. Without a length the body is
                // empty; otherwise exactly that many bytes are read.
                length = Integer.parseInt(value);
            }
        }
        byte[] body = in.readNBytes(length);
        int status = 200;
        byte[] reply;
        if (request[1].startsWith("http://")) {
            forwarded.add(request[1]);
            // NO_PROXY sends the forward straight to the target rather than through any configured
            // proxy.
            HttpURLConnection target = (HttpURLConnection) new URL(request[1]).openConnection(Proxy.NO_PROXY);
            target.setRequestMethod(request[0]);
            if (type != null) {
                target.setRequestProperty("Content-Type", type);
            }
            if (body.length > 0) {
                target.setDoOutput(true);
                target.getOutputStream().write(body);
            }
            status = target.getResponseCode();
            // Statuses of 400 and up are read from the error stream, which can be null and then
            // gives an empty body.
            InputStream answer = status < 400 ? target.getInputStream() : target.getErrorStream();
            reply = answer == null ? new byte[0] : answer.readAllBytes();
        } else {
            reply = ("function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:" + port() + "\"; }")
                    .getBytes("US-ASCII");
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + reply.length
                + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
        out.write(reply);
        out.flush();
    }

    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads up to a line feed or the end of the stream and drops carriage returns. At the end
        // of the stream an empty line comes back, which also ends the header loop.
        for (int c; (c = in.read()) != -1 && c != '\n'; ) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("US-ASCII");
    }
}
