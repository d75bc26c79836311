/*
 * Tests DebugClient against an in-process DebugProxy on loopback. A session opened with a debug id
 * must relay JDWP bytes both ways between a local debugger socket and the debuggee socket. It must
 * also route the debuggee's standard output to the STD_OUT consumer. The debuggee side is faked
 * with raw sockets that send a 20-byte token to the proxy's backend port. A second test shows that
 * a client whose only local port is busy fails with DebugException, with no proxy running.
 */
package com.aliyun.odps.debugger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.debugger.connector.AbstractConnector.MessageType;
import debugproxy.DebugProxy;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class DebugClientTest {

  private static int freePort() throws IOException {
    // The socket closes on return, so the port is only likely to still be free when the caller
    // uses it.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  /** The debugged JVM's side: the same 20-byte token on the proxy's backend port. */
  private static Socket debuggee(DebugProxy proxy, String id, int flag) throws IOException {
    Socket s = new Socket(InetAddress.getLoopbackAddress(), proxy.getBackendPort());
    byte[] token = new byte[20];
    // Byte 2 carries the flag, 1 for the JDWP connection and 0 for standard output as the test
    // uses them. Bytes 8 to 19 carry the 12-byte id, and the rest stay zero.
    token[2] = (byte) flag;
    System.arraycopy(id.getBytes(StandardCharsets.UTF_8), 0, token, 8, 12);
    s.getOutputStream().write(token);
    // This blocks until the proxy answers with 20 bytes, so the connection is accepted before the
    // caller writes to it.
    new DataInputStream(s.getInputStream()).readFully(new byte[20]);
    return s;
  }

  private static String read(Socket s, int n) throws IOException {
    byte[] buf = new byte[n];
    // readFully waits for exactly n bytes, or throws EOFException if the socket closes first.
    new DataInputStream(s.getInputStream()).readFully(buf);
    return new String(buf, StandardCharsets.UTF_8);
  }

  @Test
  public void sessionRelaysJdwpBothWaysAndStdToItsConsumer() throws Exception {
    // The test takes both proxy ports from the getters rather than fixing them.
    try (DebugProxy proxy = new DebugProxy(0, 0)) {
      System.setProperty("debug.proxy.host", "127.0.0.1");
      System.setProperty("debug.proxy.port", String.valueOf(proxy.getFrontendPort()));
      DebugClientConstans.clientLocalPortRange = String.valueOf(freePort());
      DebugClient client = new DebugClient(line -> true);
      ByteArrayOutputStream std = new ByteArrayOutputStream();
      client.registerConsumer(MessageType.STD_OUT, std);
      CountDownLatch opened = new CountDownLatch(1);
      String id = DebugUtils.generateRandomDebugId();

      int port = client.startLocalClientAndConnectToProxyServer(id, false, opened::countDown);
      assertEquals(Integer.parseInt(DebugClientConstans.clientLocalPortRange), port);
      Socket jvm = debuggee(proxy, id, 1);
      Socket jvmStd = debuggee(proxy, id, 0);
      Socket debugger = null;
      // This retries every 50 ms, about 100 times, which gives roughly five seconds for the
      // client's local listener to start accepting.
      for (int i = 0; debugger == null; i++) {
        try {
          debugger = new Socket(InetAddress.getLoopbackAddress(), port);
        } catch (IOException notYetListening) {
          if (i > 100) {
            throw notYetListening;
          }
          Thread.sleep(50);
        }
      }
      // The opened callback must have fired once the debugger connected.
      assertTrue(opened.await(5, TimeUnit.SECONDS));

      debugger.getOutputStream().write("JDWP-Handshake".getBytes(StandardCharsets.UTF_8));
      // The 14 bytes of "JDWP-Handshake" must arrive unchanged at the debuggee.
      assertEquals("JDWP-Handshake", read(jvm, 14));
      jvm.getOutputStream().write("reply".getBytes(StandardCharsets.UTF_8));
      assertEquals("reply", read(debugger, 5));
      jvmStd.getOutputStream().write("printed".getBytes(StandardCharsets.UTF_8));
      // This polls for up to 100 × 50 ms = 5 s until all 7 bytes of "printed" have reached the
      // consumer.
      for (int i = 0; i < 100 && std.size() < 7; i++) {
        Thread.sleep(50);
      }
      assertEquals("printed", std.toString("UTF-8"));

      client.stopAll();
      // -1 means stopAll closed the debugger's connection.
      assertEquals(-1, debugger.getInputStream().read());
      debugger.close();
      jvm.close();
      jvmStd.close();
    } finally {
      // The system properties are cleared even when an assertion fails, so later tests do not see
      // this proxy's address.
      System.clearProperty("debug.proxy.host");
      System.clearProperty("debug.proxy.port");
    }
  }

  @Test
  public void busyPortRangeRaisesBeforeContactingTheProxy() throws Exception {
    try (ServerSocket busy = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      // The range names only the port held open by busy, so no port can be chosen.
      DebugClientConstans.clientLocalPortRange = String.valueOf(busy.getLocalPort());
      try {
        new DebugClient(null).startLocalClientAndConnectToProxyServer("ABCDEFGHIJKL", false, null);
        throw new AssertionError("no port was free");
      } catch (DebugException expected) {
        assertTrue(expected.getMessage().contains("No available port"));
      }
    }
  }
}
