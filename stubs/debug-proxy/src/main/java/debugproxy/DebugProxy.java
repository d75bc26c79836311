/*
 * Stand-in for the remote debug proxy server (outside code, not in this repo). It takes the IDE
 * side's connections on a frontend port and the debugged JVM's connections on a backend port.
 * Each connection starts with a 20-byte token: byte 2 is the JDWP flag (1 for the JDWP stream,
 * 0 for the std stream) and bytes 8 to 19 are the debug id. The proxy answers every token with
 * the id in bytes 0 to 11, then pairs a frontend and a backend connection of the same id and flag
 * and relays bytes both ways until either side closes.
 */
package debugproxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DebugProxy implements AutoCloseable {

  private static final int TOKEN_SIZE = 20;
  private static final int ID_OFFSET = 8;
  private static final int ID_SIZE = 12;

  private final ServerSocket frontend;
  private final ServerSocket backend;
  /** Connections waiting for their peer, by side, flag and debug id. */
  private final Map<String, Socket> waiting = new HashMap<>();

  /** Port 0 picks a free port; both listen on the loopback address only. */
  public DebugProxy(int frontendPort, int backendPort) throws IOException {
    frontend = new ServerSocket(frontendPort, 50, InetAddress.getLoopbackAddress());
    backend = new ServerSocket(backendPort, 50, InetAddress.getLoopbackAddress());
    acceptLoop(frontend, "front");
    acceptLoop(backend, "back");
  }

  public int getFrontendPort() {
    return frontend.getLocalPort();
  }

  public int getBackendPort() {
    return backend.getLocalPort();
  }

  private void acceptLoop(ServerSocket server, String side) {
    Thread t = new Thread(() -> {
      while (!server.isClosed()) {
        try {
          Socket s = server.accept();
          new Thread(() -> handshake(s, side), "proxy-handshake").start();
        } catch (IOException e) {
          return;
        }
      }
    }, "proxy-accept-" + side);
    t.setDaemon(true);
    t.start();
  }

  private void handshake(Socket s, String side) {
    try {
      byte[] token = new byte[TOKEN_SIZE];
      new DataInputStream(s.getInputStream()).readFully(token);
      String id = new String(token, ID_OFFSET, ID_SIZE, StandardCharsets.UTF_8);
      byte[] answer = new byte[TOKEN_SIZE];
      System.arraycopy(token, ID_OFFSET, answer, 0, ID_SIZE);
      s.getOutputStream().write(answer);
      s.getOutputStream().flush();
      String key = token[2] + ":" + id;
      String otherSide = side.equals("front") ? "back" : "front";
      Socket peer;
      synchronized (waiting) {
        peer = waiting.remove(otherSide + ":" + key);
        if (peer == null) {
          waiting.put(side + ":" + key, s);
          return;
        }
      }
      relay(s, peer);
      relay(peer, s);
    } catch (IOException e) {
      closeQuietly(s);
    }
  }

  private static void relay(Socket from, Socket to) {
    Thread t = new Thread(() -> {
      byte[] buf = new byte[2048];
      try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
        int n;
        while ((n = in.read(buf)) != -1) {
          out.write(buf, 0, n);
          out.flush();
        }
      } catch (IOException e) {
        // either side went away
      } finally {
        closeQuietly(from);
        closeQuietly(to);
      }
    }, "proxy-relay");
    t.setDaemon(true);
    t.start();
  }

  private static void closeQuietly(Socket s) {
    try {
      s.close();
    } catch (IOException e) {
      // already closed
    }
  }

  @Override
  public void close() throws IOException {
    frontend.close();
    backend.close();
    synchronized (waiting) {
      waiting.values().forEach(DebugProxy::closeQuietly);
      waiting.clear();
    }
  }

  /** Arguments: frontend port and backend port (default 5007 and 5008). */
  public static void main(String[] args) throws Exception {
    int front = args.length > 0 ? Integer.parseInt(args[0]) : 5007;
    int back = args.length > 1 ? Integer.parseInt(args[1]) : 5008;
    DebugProxy proxy = new DebugProxy(front, back);
    System.out.println("debug proxy on 127.0.0.1: frontend " + proxy.getFrontendPort()
        + ", backend " + proxy.getBackendPort());
    Thread.currentThread().join();
  }
}
