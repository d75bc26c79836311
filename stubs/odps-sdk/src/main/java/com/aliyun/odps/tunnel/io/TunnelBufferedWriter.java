/*
 * Stand-in for the service SDK's buffered tunnel writer: it takes records without block ids and
 * writes them as the session's next block on flush or close.
 */
package com.aliyun.odps.tunnel.io;

import java.io.IOException;

import com.aliyun.odps.commons.util.RetryExceedLimitException;
import com.aliyun.odps.commons.util.RetryStrategy;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.data.RecordWriter;
import com.aliyun.odps.tunnel.TableTunnel;

public class TunnelBufferedWriter implements RecordWriter {

  private final TableTunnel.UploadSession session;
  /**
   * The option goes to each new pack, which ignores it in this stub, so blocks are written
   * uncompressed, unlike in the SDK.
   */
  private final CompressOption option;
  private ProtobufRecordPack pack;
  private long totalBytes;
  private long bufferSize = 64L << 20;
  private RetryStrategy retry;

  public TunnelBufferedWriter(TableTunnel.UploadSession session, CompressOption option) {
    this.session = session;
    this.option = option;
  }

  public void write(Record r) throws IOException {
    if (pack == null) {
      pack = session.newRecordPack(option);
    }
    pack.append(r);
    if (pack.getTotalBytes() >= bufferSize) {
      flush();
    }
  }

  public void setBufferSize(long bufferSize) {
    this.bufferSize = bufferSize;
  }

  public void setRetryStrategy(RetryStrategy retry) {
    this.retry = retry;
  }

  public void flush() throws IOException {
    if (pack != null && pack.getSize() > 0) {
      totalBytes += pack.getTotalBytes();
      long block = session.getAvailBlockId();
      while (true) {
        try {
          session.writeBlock(block, pack);
          break;
        } catch (IOException e) {
          if (retry == null) {
            throw e;
          }
          try {
            retry.onFailure(e);
          } catch (RetryExceedLimitException ex) {
            throw e;
          }
        }
      }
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
