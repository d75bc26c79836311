/*
 * Carries what one task reads or writes, and the parts and partitions behind it. IOEntity's
 * constructor reads the records and bytes from here, turning null into 0. Each field is a straight
 * getter/setter pair with no checks.
 */
package com.aliyun.odps.studio.job.info;

import java.util.List;

/**
 * A table or sink that a task reads or writes, as "project.table", with its type, records, bytes, parts and partitions.
 */
public class IOInfo {
    private String identifier;
    private String type;
    private String taskName;
    /**
     * Boxed so a missing count can be null. Code reading these directly must null-check, as
     * IOEntity does.
     */
    private Long records;
    private Long bytes;
    /**
     * Both lists are stored by reference and returned as the same object. A caller that changes
     * the list after setting or getting it changes this IOInfo too, and either list may be null.
     */
    private List<IODetail> details;
    private List<IODetail> partitionList;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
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

    public List<IODetail> getDetails() {
        return details;
    }

    public void setDetails(List<IODetail> details) {
        this.details = details;
    }

    public List<IODetail> getPartitionList() {
        return partitionList;
    }

    public void setPartitionList(List<IODetail> partitionList) {
        this.partitionList = partitionList;
    }
}
