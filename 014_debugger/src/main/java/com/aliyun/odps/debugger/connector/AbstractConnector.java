/*
 * Base thread for the stream pumps, holding the shared wire format: a 4-character type header, a
 * 4-byte length and payload chunks of up to 2048 bytes. Subclasses run their copy loop in run and
 * call afterClose when it ends.
 */
package com.aliyun.odps.debugger.connector;

import com.aliyun.odps.debugger.IPrinter;
import com.aliyun.odps.debugger.StreamCloseCallback;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractConnector extends Thread{
  public static final Charset CHARSET = StandardCharsets.UTF_8;
  protected static final int TYPE_SECTION_SIZE = 4;
  protected static final int LENGTH_SECTION_SIZE = 4;
  protected static final int READ_UNIT_SIZE = 2048;

  public enum MessageType {
    HEART_BEAT,
    ERROR_MESSAGE,
    STD_OUT,
    STD_ERR,
    TO_JVM,
    FROM_JVM
  }

  /**
   * Indexed by MessageType ordinal in both directions, so this array must stay in the same order
   * as the enum.
   */
  public static final String[] HEADERS = new String[] {"BEAT","ERRO", "STDO", "STDE", "JVMC", "JVMD"};

  IPrinter printer;
  private static int threadNum = 0;
  private static final String THREAD_NAME_FORMAT = "%s-%s";

  public StreamCloseCallback onCloseHandler;

  public AbstractConnector(String debugId){
    // Threads are named debugId-counter, with the counter increasing across all connectors.
    super(String.format(THREAD_NAME_FORMAT, debugId, threadNum++));
  }

  public static String encodeType(MessageType type){
    return AbstractConnector.HEADERS[type.ordinal()];
  }

  /**
   * Returns null for an unknown header, and callers must handle that.
   */
  public static MessageType decodeType(String header){
    for (int i = 0; i < HEADERS.length; i++) {
      if (header.equals(HEADERS[i])) {
        return AbstractConnector.MessageType.values()[i];
      }
    }
    return null;
  }

  /**
   * Does nothing when no close handler was set.
   */
  public void afterClose(){
    if(this.onCloseHandler != null){
      this.onCloseHandler.call();
    }
  }
}
