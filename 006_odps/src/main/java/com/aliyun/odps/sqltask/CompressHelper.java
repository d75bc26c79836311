/*
 * Both methods run one zlib stream over a whole byte array through an 8 KB buffer and collect the
 * output in a growing ByteArrayOutputStream.
 */
package com.aliyun.odps.sqltask;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression of the task meta cells (failover info, job summaries) kept in service meta.
 */
public class CompressHelper {

  public static byte[] compress(byte[] data) {
    Deflater deflater = new Deflater();
    deflater.setInput(data);
    deflater.finish();
    // This is only the starting capacity, half the input with a minimum of 64 bytes; the stream
    // grows as needed.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
    byte[] buf = new byte[8192];
    while (!deflater.finished()) {
      out.write(buf, 0, deflater.deflate(buf));
    }
    deflater.end();
    return out.toByteArray();
  }

  public static byte[] decompress(byte[] data) throws DataFormatException {
    Inflater inflater = new Inflater();
    inflater.setInput(data);
    ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
    byte[] buf = new byte[8192];
    try {
      while (!inflater.finished()) {
        int n = inflater.inflate(buf);
        // No output while the inflater still wants input or a dictionary means the data ended
        // before the zlib stream did; without this check the loop would spin forever.
        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
          throw new DataFormatException("truncated compressed data");
        }
        out.write(buf, 0, n);
      }
    } finally {
      // end() frees the native zlib state even when the data is rejected.
      inflater.end();
    }
    return out.toByteArray();
  }
}
