/*
 * Thread that copies bytes unchanged from one input stream to one output stream until end of
 * stream or an error, then closes both streams and runs the close callback. At debug level it logs
 * each chunk, reading its first 4 bytes as a frame header and timing the copy.
 */
package com.aliyun.odps.debugger.connector;

import com.aliyun.odps.debugger.IPrinter;
import com.aliyun.odps.debugger.StreamCloseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleStreamConnector extends AbstractConnector {
  private InputStream from;
  private OutputStream to;
  private String debugId;
  private String name;
  private static Logger logger = LoggerFactory.getLogger(SimpleStreamConnector.class);

  public SimpleStreamConnector(InputStream from, OutputStream to, String debugId, StreamCloseCallback onCloseHandler, String name){
    this(from,to,debugId,onCloseHandler,null,name);
  }

  public SimpleStreamConnector(InputStream from, OutputStream to, String debugId, StreamCloseCallback onCloseHandler, IPrinter printer, String name){
    super(debugId);
    this.from = from;
    this.to = to;
    this.debugId = debugId;
    this.name = name;
    this.onCloseHandler = onCloseHandler;
    this.printer = printer;
    if(this.printer == null){
    }
  }

  @Override
  public void run() {
    try{
      byte[] buffer = new byte[READ_UNIT_SIZE];
      int len = 0;
      long currTime = System.currentTimeMillis();
      // Bytes are forwarded exactly as read; any frame boundaries are not checked.
      while((len = from.read(buffer)) != -1){
        to.write(buffer,0,len);
        if(logger.isDebugEnabled()){
          long durTime = System.currentTimeMillis()-currTime;
          // This assumes a read starts on a frame header; otherwise the logged type is null, and
          // with fewer than 4 bytes read, older buffer bytes fill the header.
          String header = new String(buffer,0,TYPE_SECTION_SIZE,StandardCharsets.UTF_8);
          logger.debug("Debug IO Length: "+len+"; header: "+header);
          MessageType messageType = decodeType(header);
          // len/durTime is bytes per millisecond, and times 0.977 (1000/1024) it gives KB per
          // second; with durTime 0 the double division gives Infinity, not an exception.
          logger.debug("Stream Simple Pipe IO Speed Info: Type: "+ this.name + "; MType: " + (null == messageType?"null":messageType.name())+"; Duration: " + durTime+ "; Size: "+len+"; Speed: "+0.977*len/(durTime)+" KB/S");
          currTime = System.currentTimeMillis();
        }
      }
    }catch(IOException e){
      // The message names the debug id and connector, and the full stack trace is also logged at
      // warn level.
      String s = "connection closed debugId: "+this.debugId+" connector name: "+this.name + " " + e.getMessage();
      if(printer == null){
        logger.info(s);
      }else{
        printer.print(s+"\n");
      }
      logger.warn("IOException detail.",e);
    }finally {
      // Close errors are ignored so that afterClose always runs.
      try{
        if(from != null){
          from.close();
        }
        if(to != null){
          to.close();
        }
      }catch(Exception e){
      }
      this.afterClose();
    }
  }
}
