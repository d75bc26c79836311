/*
 * Writes just over 2 GiB into a stream that discards it, then checks that getPos still counts
 * every byte.
 */
package com.aliyun.odps.fs;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;

import org.junit.Test;

public class FSDataOutputStreamTest {

  @Test
  public void positionCountsPastTwoGigabytes() throws Exception {
    byte[] chunk = new byte[1 << 20];
    try (FSDataOutputStream out = new FSDataOutputStream(OutputStream.nullOutputStream())) {
      for (int i = 0; i < 2048; i++) {
        out.write(chunk);
      }
      out.writeLong(7L);
      out.write(1);
      // 2048 × 1,048,576 = 2,147,483,648, one past Integer.MAX_VALUE, plus 8 bytes from writeLong
      // and 1 from write.
      assertEquals(2048L * chunk.length + 9, out.getPos());
    }
  }
}
