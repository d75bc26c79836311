/*
 * A range of one file described by a DataInfo, starting at start and running length bytes. The
 * constructor passes start + length as the end, and getLast reports one less, so start 256 and
 * length 44 give last 299. toString prints uri:length when the inherited size equals length,
 * otherwise range:uri:size:start-last.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

public final class FileDataBlock extends DataBlock<Long> {
  public FileDataBlock(DataInfo uri, long start, long length) {
    super(start, start + length, length, uri);
  }

  @Override
  public Long getLast() {
    return super.getLast() - 1;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    if (size == length) {
      builder.append(uri);
      builder.append(":");
      builder.append(String.valueOf(length));
    } else {
      builder.append("range:");
      builder.append(uri);
      builder.append(":");
      builder.append(String.valueOf(size));
      builder.append(":");
      builder.append(String.valueOf(start));
      builder.append("-");
      builder.append(String.valueOf(getLast()));
    }
    return builder.toString();
  }

}
