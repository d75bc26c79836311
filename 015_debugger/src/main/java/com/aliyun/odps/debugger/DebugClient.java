/*
 * Sets up one debug session that relays JDWP traffic between a local Java debugger and a remote
 * proxy, and streams the proxy's standard output to a registered consumer. The setup method picks
 * a free local port and opens two proxy sockets, a JDWP one and a STD one, each confirmed by a
 * debugId handshake. It then returns the port while a background thread waits for the debugger,
 * starts the heartbeat and the three pipes, and runs the optional callback. All sockets and the
 * port live in fields, so that stopAll, run by any pipe that ends, can tear the whole session
 * down.
 */
package com.aliyun.odps.debugger;

import com.aliyun.odps.debugger.connector.AbstractConnector;
import com.aliyun.odps.debugger.connector.AbstractConnector.MessageType;
import com.aliyun.odps.debugger.connector.AddHeaderStreamConnector;
import com.aliyun.odps.debugger.connector.SimpleStreamConnector;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * 1. 启动本地serverSocket, 等待JavaStudio的JWDP协议数据的输入
 * 2. 连接ProxyServer, 验证attach的身份
 * 3. 将java studio jwdp协议数据和ProxyServer连接起来.
 * 4. Debug 的回调函数
 */
public class DebugClient {

  /**
   * Written into byte 2 of the JDWP handshake token only; the STD token leaves that byte zero,
   * which is the only difference between the two tokens.
   */
  private static byte JDWP_MASK = 0b0000_0001;

  private Socket socketToLocalJavaDebugger = null;
  private Socket jdwpSocketToServer = null;
  private Socket stdSocketToServer  = null;
  private ServerSocket serverSocket_JVM = null;

  private InputStream inputFromProxyServer = null;
  private OutputStream outputToProxyServer = null;
  private InputStream inputStdFromProxy = null;

  private IPrinter printer;
  /**
   * Field set by the setup method, bound by the local ServerSocket, returned to the caller and
   * released again in stopAll.
   */
  private Integer port;
  /**
   * The STD_OUT entry is read when the debugger connects; if none was registered by then, the STD
   * pipe gets a null output.
   */
  private Map<AbstractConnector.MessageType, OutputStream> consumers;

  public DebugClient(IPrinter printer) {
    this.printer = printer;
    this.consumers = new HashMap<>();
  }

  /**
   * A later registration for the same type replaces the earlier stream.
   */
  public void registerConsumer(AbstractConnector.MessageType type, OutputStream outputStream){
    consumers.put(type,outputStream);
  }

  public int startLocalClientAndConnectToProxyServer(String debugId, boolean isPrdEnv,
      StreamOpenCallback onJDWPOpened)
      throws DebugException {

    // parse clientLocalPortRange
    stopAll();
    // stopAll has already run at this point, so a previous session's sockets and port are freed
    // before a new port is chosen.
    int[] ports = DebugUtils.parsePortRange(DebugClientConstans.clientLocalPortRange);
    port = null;
    // Takes the first free port in range order; for example, with range 5006 and 5006 busy, port
    // stays null and the method throws.
    for (int p : ports) {
      if (DebugUtils.isLocalPortAvailable(p)) {
        port = p;
        break;
      }
    }
    if (port == null) {
      stopAll();
      throw new DebugException(
          "No available port at local in range: " + DebugClientConstans.clientLocalPortRange);
    }

    try {
      // 建立于proxyServer的连接, 并且确认身份
      String proxyVIP = System.getProperty("debug.proxy.host",
          isPrdEnv ? DebugClientConstans.PROXY_VIP_PRD : DebugClientConstans.PROXY_VIP_DEV);
      // This local shadows the port field only inside the try; the local ServerSocket and the
      // return value use the field.
      int port = Integer.getInteger("debug.proxy.port",
          isPrdEnv ? DebugClientConstans.PROXY_VIP_PRD_PORT : DebugClientConstans.PROXY_VIP_DEV_PORT);
      log("Start to connect to proxy: " + proxyVIP + ":" + port);
      jdwpSocketToServer = new Socket(proxyVIP, port);
      jdwpSocketToServer.setTcpNoDelay(true);
      outputToProxyServer = jdwpSocketToServer.getOutputStream();

      // step 1: write Debug id to ProxyServer
      log("Start to write DebugId to ProxyServer: " + debugId);
      // 20-byte token: byte 2 holds JDWP_MASK and the debugId bytes start at offset 8; every other
      // byte stays zero.
      byte[] debugToken = new byte[20];
      debugToken[2] = JDWP_MASK;
      System.arraycopy(debugId.getBytes(AbstractConnector.CHARSET), 0, debugToken, 8, DebugUtils.DEBUG_ID_SIZE);
      outputToProxyServer.write(debugToken);
      outputToProxyServer.flush();

      // step 2: read Debug id from ProxyServer
      inputFromProxyServer = jdwpSocketToServer.getInputStream();
      byte[] idBytes = new byte[20];
      // A single read of up to 20 bytes; the first DEBUG_ID_SIZE bytes of the reply must equal
      // debugId, or the handshake fails.
      int result = inputFromProxyServer.read(idBytes);
      if (result == -1) {
        throw new DebugException("ProxyServer return error when shake");
      }
      String returnDebugId = new String(idBytes, 0, DebugUtils.DEBUG_ID_SIZE, AbstractConnector.CHARSET);
      if (!returnDebugId.equals(debugId)) {
        throw new DebugException("ProxyServer return wrong debugId:" + debugId + "->" + returnDebugId);
      }

      // STD socket init
      stdSocketToServer = new Socket(proxyVIP, port);
      stdSocketToServer.setTcpNoDelay(true);
      inputStdFromProxy = stdSocketToServer.getInputStream();
      OutputStream stdOut = stdSocketToServer.getOutputStream();
      // Same layout as the JDWP token but without the mask byte, so the proxy can tell this socket
      // apart.
      byte[] stdToken = new byte[20];
      System.arraycopy(debugId.getBytes(AbstractConnector.CHARSET), 0, stdToken, 8, DebugUtils.DEBUG_ID_SIZE);
      stdOut.write(stdToken);
      stdOut.flush();

      byte[] resp = new byte[20];
      int stdResult = inputStdFromProxy.read(resp);
      if (stdResult == -1) {
        throw new DebugException("ProxyServer return error when shake the std socket");
      }
      String stdReturnId = new String(resp, 0, DebugUtils.DEBUG_ID_SIZE, AbstractConnector.CHARSET);
      if (!stdReturnId.equals(debugId)) {
        throw new DebugException("ProxyServer return wrong debugId:" + debugId + "->" + stdReturnId);
      }

    } catch (IOException e) {
      // Every I/O failure during either handshake surfaces as a DebugException, and the local
      // server is never started.
      throw new DebugException("IOException when client communicate with ProxyServer" + e.getMessage());
    }

    // 启动本地服务, (debugger连接等待)
    new Thread("DebugClient_ServerSocket_JWDP") {
      @Override
      public void run() {
        try {
          // Runs after the method has returned the port, so the caller can point its debugger at
          // that port while accept below blocks.
          serverSocket_JVM = new ServerSocket(port);
          log("Start ServerSocket on localhost: " + port);
          // Only one debugger connection is ever accepted; the ServerSocket stays open until
          // stopAll closes it.
          socketToLocalJavaDebugger = serverSocket_JVM.accept();
          socketToLocalJavaDebugger.setTcpNoDelay(true);
          log("One connection is accepted :" + port);

          // connect to ProxyServer
          log("Start to pipe studio & proxy server");

          // Heartbeat bytes go to outputToProxyServer, which the JDWP pipe below also writes to.
          HeartBeatGenerator heartBeatGenerator = new HeartBeatGenerator(CommonConstants.HEART_BEAT_INTERVAL);
          new AddHeaderStreamConnector(debugId, heartBeatGenerator.getInputStream(),
              outputToProxyServer, MessageType.HEART_BEAT, null, printer);
          // jwdp1: local java socket -> proxy
          new SimpleStreamConnector(
              socketToLocalJavaDebugger.getInputStream(), outputToProxyServer,
              debugId, () -> {
            // When any of the three pipes ends, the whole session is stopped, so one closed side
            // also closes the others.
            try {
              stopAll();
            } catch (DebugException e) {
              log("DebugException in DebugClient stopAll when JDWP stops " + e.getMessage());
            }
          }, "pipe jdwp data from local jvm").start();

          // jwdp2: proxy -> local java socket
          new SimpleStreamConnector(
              inputFromProxyServer, socketToLocalJavaDebugger.getOutputStream(),
              debugId, () -> {
            try {
              stopAll();
            } catch (DebugException e) {
              log("DebugException in DebugClient stopAll when JDWP stops " + e.getMessage());
            }
          }, "pipe jdwp data to local jvm").start();

          // std pipe: proxy -> registered STD_OUT consumer
          new SimpleStreamConnector(inputStdFromProxy, consumers.get(MessageType.STD_OUT),
              debugId,
              ()->{
                try {
                stopAll();
              } catch (DebugException e) {
                log("DebugException in DebugClient stopAll when JDWP stops " + e.getMessage());
              }
              }, "pipe std info")
              .start();

          // Runs only after all pipes are set up, so the remote side is asked to restart only once
          // relaying works.
          if (onJDWPOpened != null) {
            log("Call callback to request restart vertex");
            onJDWPOpened.call();
          }
        } catch (IOException e) {
          // Failures here are only logged, because the caller already has the port and nothing
          // waits on this thread.
          log("IOException when client start local serverSocket: " + e.getMessage());
        } catch (DebugException e) {
          log("DebugException when client start local serverSocket: " + e.getMessage());
        }
      }
    }.start();

    // Returned before any debugger has connected.
    return port;
  }

  /**
   * Can be called repeatedly and from any pipe's end callback; null sockets are skipped, and
   * closing an already closed Java socket does nothing.
   */
  public void stopAll() throws DebugException {
    closeSocket(jdwpSocketToServer);
    closeSocket(stdSocketToServer);
    closeSocket(socketToLocalJavaDebugger);
    // port is still null if no free port was found, so nothing is released in that case.
    if (port != null) {
      DebugUtils.releaseLocalPort(port);
    }
    try {
      if (serverSocket_JVM != null) {
        serverSocket_JVM.close();
      }
    } catch (IOException e) {
      throw new DebugException("IOException when closing ServerSockets in DebugClient", e);
    }
  }

  /**
   * Close errors are logged and swallowed so that the remaining sockets still get closed.
   */
  private void closeSocket(Socket socket){
    if(socket!=null) {
      try {
        socket.close();
      } catch (Exception e) {
        log(e.getMessage());
      }
    }
  }

  /**
   * Falls back to standard output when no printer was given; null lines are dropped.
   */
  private void log(String line) {
    if (line != null) {
      if (printer == null) {
        System.out.println(line);
      } else {
        printer.print(line + "\n");
      }
    }
  }

}
