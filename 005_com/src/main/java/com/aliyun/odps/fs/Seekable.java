package com.aliyun.odps.fs;

import java.io.IOException;

/**
 * A stream whose read position can be moved.
 */
public interface Seekable {
  void seek(long pos) throws IOException;

  long getPos() throws IOException;

  boolean seekToNewSource(long targetPos) throws IOException;
}
