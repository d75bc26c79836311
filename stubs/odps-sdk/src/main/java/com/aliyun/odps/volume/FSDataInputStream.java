/* Stand-in for the service SDK's input stream of a volume file, with seek. */
package com.aliyun.odps.volume;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;

public class FSDataInputStream extends DataInputStream {

  private final SeekableByteChannel channel;

  public FSDataInputStream(SeekableByteChannel channel) {
    super(Channels.newInputStream(channel));
    this.channel = channel;
  }

  public void seek(long pos) throws IOException {
    channel.position(pos);
  }

  public long getPos() throws IOException {
    return channel.position();
  }
}
