/*
 * Holds a range from a start element to an end element of type T, together with a length and the
 * uri and size copied from a DataInfo. The fields are protected and mostly have setters, so the
 * block can be built empty and filled in later.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.disruptor;

public class DataBlock<T> {

    protected T start;
    protected T end;

    protected long length;
    protected String uri;
    protected long size;

    public DataBlock() {
    }

    /**
     * Copies uri and size out of dataInfo rather than keeping a reference to it. A null dataInfo
     * throws a NullPointerException here.
     */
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

    public long getLength() {
        return length;
    }

    public void setStart(T start) {
        this.start = start;
    }

    public void setEnd(T end) {
        this.end = end;
    }

    /**
     * get the last element of data block
     */
    public T getLast() {
        return getEnd();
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
        throw new UnsupportedOperationException("Please implement.");
    }
}
