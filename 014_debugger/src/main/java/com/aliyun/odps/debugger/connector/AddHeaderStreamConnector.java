/*
 * Thread that wraps raw bytes from one input stream into typed frames on an output stream. Each
 * read of up to 2048 bytes becomes one frame of the fixed type given at construction. The static
 * framing method locks on the target stream, so several connectors can share one output without
 * their frames mixing. When the input ends or fails, both streams are closed and the close
 * callback runs.
 */
package com.aliyun.odps.debugger.connector;

import com.aliyun.odps.debugger.DebugUtils;
import com.aliyun.odps.debugger.IPrinter;
import com.aliyun.odps.debugger.StreamCloseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddHeaderStreamConnector extends AbstractConnector{
  private InputStream from;
  private OutputStream to;
  private AbstractConnector.MessageType type;
  private static Logger logger = LoggerFactory.getLogger(AddHeaderStreamConnector.class);
  public AddHeaderStreamConnector(String debugId, InputStream from, OutputStream to, MessageType type, StreamCloseCallback onCloseHandler){
    this(debugId, from,to,type,onCloseHandler,null);
  }

  public AddHeaderStreamConnector(String debugId, InputStream from, OutputStream to, MessageType type, StreamCloseCallback onCloseHandler, IPrinter printer){
    super(debugId);
    this.from = from;
    this.to = to;
    this.type = type;
    this.onCloseHandler = onCloseHandler;
    this.printer = printer;
  }

  @Override
  public void run() {
    try {
      byte[] buffer = new byte[READ_UNIT_SIZE];
      int len = 0;
      while ((len = from.read(buffer)) != -1) {
        assamblyAndWrite(this.type, len, buffer, to);
      }
    } catch (IOException e) {
      // Errors end the pump quietly, going to the printer if one was given and otherwise to the
      // log at info level.
      String s = "Pipe: connection closed in pipe of type: " + type + " " + e.getMessage();
      if (printer == null) {
        logger.info(s);
      } else {
        printer.print(s + "\n");
      }
    } finally {
      // Close errors are ignored so that afterClose always runs.
      try {
        if (from != null) {
          from.close();
        }
        if (to != null) {
          to.close();
        }
      } catch (Exception e) {
      }
      this.afterClose();
    }
  }

  // Frame layout: 4-byte type header, 4-byte length, then the payload.
  public static void assamblyAndWrite(MessageType type, int len, byte[] buffer, OutputStream to) throws IOException {
    // Locking on the shared stream keeps each frame written in one piece; for len 100 the frame is
    // 108 bytes.
    synchronized(to){
      long curTime = System.currentTimeMillis();
      byte[] withHeader = new byte[len + TYPE_SECTION_SIZE + LENGTH_SECTION_SIZE];
      // Headers are 4 ASCII letters, so their UTF-8 form is exactly 4 bytes.
      System.arraycopy(encodeType(type).getBytes(CHARSET), 0, withHeader, 0, TYPE_SECTION_SIZE);
      System.arraycopy(DebugUtils.intToBytes(len), 0, withHeader, TYPE_SECTION_SIZE, LENGTH_SECTION_SIZE);
      System.arraycopy(buffer, 0, withHeader, TYPE_SECTION_SIZE +LENGTH_SECTION_SIZE, len);
      to.write(withHeader);
      long durTime = System.currentTimeMillis()-curTime;
      logger.debug("Add Header Write Info: Type: "+ type.name()+"; Duration: " + durTime + "; Size: " + (len + TYPE_SECTION_SIZE + LENGTH_SECTION_SIZE));
    }
  }
}
