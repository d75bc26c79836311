/*
 * Stand-in for the service SDK's buffered tunnel writer: it takes records without block ids and
 * writes them as the session's next block on flush or close.
 */
package com.aliyun.odps.tunnel.io;

import java.io.IOException;

import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;

public class TunnelBufferedWriter implements RecordWriter {

  private final TableTunnel.UploadSession session;
  private final CompressOption option;
  private ProtobufRecordPack pack;
  private long totalBytes;

  public TunnelBufferedWriter(TableTunnel.UploadSession session, CompressOption option) {
    this.session = session;
    this.option = option;
  }

  public void write(Record r) throws IOException {
    if (pack == null) {
      pack = session.newRecordPack(option);
    }
    pack.append(r);
  }

  public void flush() throws IOException {
    if (pack != null && pack.getSize() > 0) {
      totalBytes += pack.getTotalBytes();
      session.writeBlock(session.getAvailBlockId(), pack);
      pack.reset();
    }
  }

  public long getTotalBytes() throws IOException {
    return totalBytes + (pack == null ? 0 : pack.getTotalBytes());
  }

  public void close() throws IOException {
    flush();
  }
}
