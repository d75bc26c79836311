package com.aliyun.odps.lot.cbo.plan.splitting;

/**
 * A range from start to end of type T with a length. The uri and size are copied from the DataInfo
 * it was built from.
 */
public class DataBlock<T> {
  protected T start;
  protected T end;
  protected long length;
  protected String uri;
  protected long size;

  public DataBlock() {
  }

  public DataBlock(T start, T end, long length, DataInfo dataInfo) {
    this.start = start;
    this.end = end;
    this.length = length;
    this.uri = dataInfo.getUri();
    this.size = dataInfo.getSize();
  }

  public T getStart() {
    return start;
  }

  public T getEnd() {
    return end;
  }

  /**
   * InputSplit.getSize sums this length across its blocks.
   */
  public long getLength() {
    return this.length;
  }

  public void setStart(T start) {
    this.start = start;
  }

  public void setEnd(T end) {
    this.end = end;
  }

  public T getLast() {
    return this.getEnd();
  }

  public void setLength(long length) {
    this.length = length;
  }

  public String getUri() {
    return uri;
  }

  public long getSize() {
    return size;
  }

  @Override
  public String toString() {
    // Subclasses must override this, because InputSplit.getSplitInfos calls it on every block.
    throw new UnsupportedOperationException("Please implement.");
  }
}
