/*
 * Thread that reads typed frames from one input stream and routes each payload to the output
 * stream registered for its type. It reverses the framing done by AddHeaderStreamConnector: 4
 * header bytes, a big-endian length, then that many payload bytes. Heartbeat frames are timed, and
 * a gap between two of them longer than the timeout ends the connection. The loop ends only
 * through an IOException, including end of stream; then the input and every routed output are
 * closed and the close callback runs.
 */
package com.aliyun.odps.debugger.connector;

import com.aliyun.odps.debugger.CommonConstants;
import com.aliyun.odps.debugger.DebugUtils;
import com.aliyun.odps.debugger.IPrinter;
import com.aliyun.odps.debugger.StreamCloseCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InputStreamSpliterConnector extends AbstractConnector {

  private InputStream from;
  private Map<AbstractConnector.MessageType, OutputStream> to;
  private static Logger logger = LoggerFactory.getLogger(InputStreamSpliterConnector.class);
  public InputStreamSpliterConnector(String debugId, InputStream from, Map<AbstractConnector.MessageType, OutputStream> to, StreamCloseCallback onCloseHandler, IPrinter printer){
    super(debugId);
    this.from = from;
    this.to = to;
    this.onCloseHandler = onCloseHandler;
    this.printer = printer;
    if(this.printer == null){
    }
  }

  @Override
  public void run() {
    try{
      AbstractConnector.MessageType type = null;
      byte[] typeBytes = new byte[TYPE_SECTION_SIZE];
      byte[] lengthBytes = new byte[LENGTH_SECTION_SIZE];
      byte[] dataBytes = new byte[READ_UNIT_SIZE];
      DataInputStream dis = new DataInputStream(from);
      // Stays null until the first heartbeat, so the timeout is checked only from the second
      // heartbeat on.
      Long lastHeartBeatTime = null;
      // Read frames and route each payload to the stream registered for its type
      while(true){
        // readFully throws EOFException at end of stream, which ends the loop through the catch
        // below.
        dis.readFully(typeBytes);
        // An unknown header decodes to null and is looked up in the map like any other key.
        type = decodeType(new String(typeBytes, CHARSET));
        dis.readFully(lengthBytes);
        int length = DebugUtils.bytesToInt(lengthBytes);
        if (length < 0) {
          throw new IOException("Invalid frame length: " + length);
        }

        // If no heartbeat frames arrive at all, no timeout is raised here.
        if(type == MessageType.HEART_BEAT){
          Long now = new Date().getTime();
          // With the timeout at 601000 ms, heartbeats 700000 ms apart throw here.
          if(lastHeartBeatTime != null && now - lastHeartBeatTime > CommonConstants.HEART_BEAT_TIMEOUT){
            throw new IOException("HeartBeatTimeOut");
          }
          lastHeartBeatTime = now;
        }
        // Payloads without a target are still read in full so that the next frame starts on its
        // header.
        boolean routed = to.containsKey(type);
        OutputStream target = routed ? to.get(type) : null;
        long writeStart = System.currentTimeMillis();
        int remaining = length;
        while (remaining > 0) {
          // A 5000-byte payload is copied in chunks of 2048, 2048 and 904 bytes.
          int chunk = Math.min(remaining, dataBytes.length);
          dis.readFully(dataBytes, 0, chunk);
          if (routed) {
            target.write(dataBytes, 0, chunk);
          }
          remaining -= chunk;
        }
        if (routed){
          if(logger.isDebugEnabled()){
            long writeDur = System.currentTimeMillis()-writeStart;
            logger.info("Split Router Write Info: Type: "+ type.name()+"; Duration: " + writeDur+ "; Size: "+length);
          }
        }
      }
    } catch (IOException e) {
      String s = "InputStreamSpliterConnector connection closed " + (e.getMessage() == null?"":e.getMessage());
      if(printer == null){
        logger.info(s);
      }else{
        printer.print(s+"\n");
      }
    }finally {
      try{
        if(from != null){
          from.close();
        }
        // Every routed output is closed, so writers to those streams fail once this connector
        // stops; null entries are skipped.
        for(OutputStream os:to.values()){
          if(os != null){
            os.close();
          }
        }
      }catch(Exception e){
      }
      this.afterClose();
    }
  }

}
