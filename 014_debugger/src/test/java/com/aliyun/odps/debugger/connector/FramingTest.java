/*
 * Tests framing between AddHeaderStreamConnector and InputStreamSpliterConnector. The first wraps
 * bytes into typed frames. The second reads frames and copies each payload to the consumer
 * registered for its type. As built by hand here, a frame is a four-byte type tag, a four-byte
 * big-endian length, then that many payload bytes. The cases cover several types over a pipe, an
 * unknown type skipped without losing alignment, and a stream that ends inside a frame.
 */
package com.aliyun.odps.debugger.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.odps.debugger.connector.AbstractConnector.MessageType;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;

public class FramingTest {

  /** Remembers whether it was closed. */
  static class Sink extends ByteArrayOutputStream {
    /**
     * close only sets this flag, so the bytes stay readable after the splitter closes its
     * consumers.
     */
    boolean closed;

    @Override
    public void close() {
      closed = true;
    }

    String text() {
      return new String(toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static byte[] bytes(String s) {
    return s.getBytes(StandardCharsets.UTF_8);
  }

  @Test
  public void framesOfSeveralTypesThroughAPipeReachTheirConsumers() throws Exception {
    PipedOutputStream wire = new PipedOutputStream();
    // A 1 << 16 = 65536-byte pipe buffer lets the test thread write all its frames without waiting
    // for the splitter to read.
    PipedInputStream wireIn = new PipedInputStream(wire, 1 << 16);
    Sink out = new Sink();
    Sink err = new Sink();
    Map<MessageType, java.io.OutputStream> consumers = new HashMap<>();
    consumers.put(MessageType.STD_OUT, out);
    consumers.put(MessageType.STD_ERR, err);
    AtomicBoolean closedCallback = new AtomicBoolean();
    InputStreamSpliterConnector splitter =
        new InputStreamSpliterConnector("ABCDEFGHIJKL", wireIn, consumers, () -> closedCallback.set(true), null);
    splitter.start();

    // HEART_BEAT and FROM_JVM have no consumer in the map, so their payloads must reach neither
    // sink.
    AddHeaderStreamConnector.assamblyAndWrite(MessageType.HEART_BEAT, 1, new byte[] {1}, wire);
    AddHeaderStreamConnector.assamblyAndWrite(MessageType.STD_ERR, 4, bytes("oops"), wire);
    AddHeaderStreamConnector.assamblyAndWrite(MessageType.FROM_JVM, 3, bytes("jvm"), wire);
    // a connector thread frames a raw stream as STD_OUT and closes the wire at its end
    AddHeaderStreamConnector pump = new AddHeaderStreamConnector("ABCDEFGHIJKL",
        new ByteArrayInputStream(bytes("hello world")), wire, MessageType.STD_OUT, null);
    pump.start();
    // Both joins use a timeout, so a hung connector makes the assertions fail instead of blocking
    // the test.
    pump.join(5000);
    splitter.join(5000);

    assertEquals("hello world", out.text());
    assertEquals("oops", err.text());
    assertTrue(out.closed && err.closed);
    // The callback runs once the splitter's input has ended.
    assertTrue(closedCallback.get());
  }

  @Test
  public void unknownFrameTypeIsDrainedAndFramingStaysAligned() throws Exception {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    // This builds a frame by hand whose tag "XXXX" matches no consumer. Its length 0,0,0,5 covers
    // exactly "junk!", so skipping those 5 bytes must land on the next header.
    wire.write(bytes("XXXX"));
    wire.write(new byte[] {0, 0, 0, 5});
    wire.write(bytes("junk!"));
    AddHeaderStreamConnector.assamblyAndWrite(MessageType.STD_OUT, 2, bytes("ok"), wire);
    // A 5000-byte payload after the short frame checks that a longer frame arrives whole and in
    // order.
    byte[] big = new byte[5000];
    Arrays.fill(big, (byte) 'z');
    AddHeaderStreamConnector.assamblyAndWrite(MessageType.STD_OUT, big.length, big, wire);

    Sink out = new Sink();
    Map<MessageType, java.io.OutputStream> consumers = new HashMap<>();
    consumers.put(MessageType.STD_OUT, out);
    // run() is called on the test thread and returns when the byte array is used up, so no join is
    // needed. Both callbacks are null here.
    new InputStreamSpliterConnector("id", new ByteArrayInputStream(wire.toByteArray()), consumers, null, null).run();

    byte[] got = out.toByteArray();
    // 2 + 5000 = 5002 bytes shows that nothing from the junk frame got through.
    assertEquals(2 + big.length, got.length);
    assertEquals("ok", new String(got, 0, 2, StandardCharsets.UTF_8));
    assertArrayEquals(big, Arrays.copyOfRange(got, 2, got.length));
  }

  @Test
  public void streamClosedMidFrameEndsTheSplitterAndClosesConsumers() throws IOException {
    ByteArrayOutputStream wire = new ByteArrayOutputStream();
    AddHeaderStreamConnector.assamblyAndWrite(MessageType.STD_OUT, 5, bytes("first"), wire);
    // This header announces 100 payload bytes, but only the 5 of "short" follow, so the input ends
    // inside the frame.
    wire.write(bytes("STDO"));
    wire.write(new byte[] {0, 0, 0, 100});
    wire.write(bytes("short"));

    Sink out = new Sink();
    Map<MessageType, java.io.OutputStream> consumers = new HashMap<>();
    consumers.put(MessageType.STD_OUT, out);
    StringBuilder printed = new StringBuilder();
    AtomicBoolean closedCallback = new AtomicBoolean();
    new InputStreamSpliterConnector("id", new ByteArrayInputStream(wire.toByteArray()), consumers,
        () -> closedCallback.set(true), line -> printed.append(line) != null).run();

    // The cut-off payload is not delivered; only the complete first frame is.
    assertEquals("first", out.text());
    assertTrue(out.closed);
    assertTrue(closedCallback.get());
    assertTrue(printed.toString().contains("connection closed"));
  }
}
