package com.aliyun.odps.fs;

import java.io.IOException;

/**
 * Reads at a given position of a stream without moving its read position.
 */
public interface PositionedReadable {
  int read(long position, byte[] buffer, int offset, int length) throws IOException;

  /**
   * read reports how many bytes it read. readFully reports no count.
   */
  void readFully(long position, byte[] buffer, int offset, int length) throws IOException;

  void readFully(long position, byte[] buffer) throws IOException;
}
