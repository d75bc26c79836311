/*
 * The constructor checks the wrapped stream once, after which each override casts it and
 * delegates. DataInputStream's typed reads and the seek and positioned-read calls are therefore
 * served by the same object.
 */
package com.aliyun.odps.fs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A data input stream over a file of the file system; seeks and positioned reads go to the
 * underlying stream, which must be Seekable and PositionedReadable.
 */
public class FSDataInputStream extends DataInputStream implements Seekable, PositionedReadable {

  public FSDataInputStream(InputStream in) {
    super(in);
    // Rejecting the stream here means the casts in the methods below need no further check.
    if (!(in instanceof Seekable) || !(in instanceof PositionedReadable)) {
      throw new IllegalArgumentException("In is not an instance of Seekable or PositionedReadable");
    }
  }

  @Override
  public void seek(long pos) throws IOException {
    ((Seekable) in).seek(pos);
  }

  @Override
  public long getPos() throws IOException {
    return ((Seekable) in).getPos();
  }

  @Override
  public boolean seekToNewSource(long targetPos) throws IOException {
    return ((Seekable) in).seekToNewSource(targetPos);
  }

  @Override
  public int read(long position, byte[] buffer, int offset, int length) throws IOException {
    return ((PositionedReadable) in).read(position, buffer, offset, length);
  }

  @Override
  public void readFully(long position, byte[] buffer, int offset, int length) throws IOException {
    ((PositionedReadable) in).readFully(position, buffer, offset, length);
  }

  @Override
  public void readFully(long position, byte[] buffer) throws IOException {
    ((PositionedReadable) in).readFully(position, buffer, 0, buffer.length);
  }
}
