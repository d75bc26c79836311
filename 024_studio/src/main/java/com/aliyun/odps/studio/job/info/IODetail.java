package com.aliyun.odps.studio.job.info;

/**
 * One partition (or other part) read or written by a task: its key, records, bytes and summary.
 */
public class IODetail {
    private String key;
    /**
     * Boxed counts: null means not set, which differs from 0, so convert before any arithmetic.
     */
    private Long records;
    private Long bytes;
    private String summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Long getRecords() {
        return records;
    }

    public void setRecords(Long records) {
        this.records = records;
    }

    public Long getBytes() {
        return bytes;
    }

    public void setBytes(Long bytes) {
        this.bytes = bytes;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
