package com.aliyun.odps.studio.job.info;

/**
 * One partition (or other part) read or written by a task, with its summary.
 */
public class IODetail {
    private String key;
    private String summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
