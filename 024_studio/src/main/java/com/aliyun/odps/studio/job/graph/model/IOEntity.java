package com.aliyun.odps.studio.job.graph.model;

import com.aliyun.odps.studio.job.info.IOInfo;

/**
 * Records and bytes that flow along an edge of a job graph.
 */
public class IOEntity {
    private long records;
    private long bytes;

    public IOEntity() {
    }

    /**
     * Takes the records and bytes of a table read or written by a task; missing counts are 0.
     */
    public IOEntity(IOInfo ioInfo) {
        // Unboxing a null count would throw, so a missing count becomes 0; ioInfo itself must not
        // be null.
        this.records = ioInfo.getRecords() == null ? 0L : ioInfo.getRecords();
        this.bytes = ioInfo.getBytes() == null ? 0L : ioInfo.getBytes();
    }

    public long getRecords() {
        return records;
    }

    public void setRecords(long records) {
        this.records = records;
    }

    public long getBytes() {
        return bytes;
    }

    public void setBytes(long bytes) {
        this.bytes = bytes;
    }
}
