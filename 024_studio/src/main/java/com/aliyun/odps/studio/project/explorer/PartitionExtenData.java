/*
 * Mutable value holder for one row count, several long size and count figures, a lifecycle value
 * and an archived flag. Every field is read and written through a plain getter and setter with no
 * validation and no derived values, so callers must keep related figures consistent.
 */
package com.aliyun.odps.studio.project.explorer;

public class PartitionExtenData{
    /**
     * Row count is an int while the other counts are long, so it cannot hold a value above
     * Integer.MAX_VALUE.
     */
    private int row;
    private long physicalSize;
    private long lifeCycle;
    private boolean isArchived;
    private long logicSize;
    private long fileNum;
    /**
     * Stored as given and never computed from the size and file-count fields; changing those does
     * not update it.
     */
    private long avgFileSize;
    public boolean isArchived() {
        return isArchived;
    }

    public void setArchived(boolean archived) {
        isArchived = archived;
    }

    public long getLifeCycle() {
        return lifeCycle;
    }

    public void setLifeCycle(long lifeCycle) {
        this.lifeCycle = lifeCycle;
    }

    public long getPhysicalSize() {
        return physicalSize;
    }

    public void setPhysicalSize(long physicalSize) {
        this.physicalSize = physicalSize;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public long getAvgFileSize() {
        return avgFileSize;
    }

    public void setAvgFileSize(long avgFileSize) {
        this.avgFileSize = avgFileSize;
    }

    public long getFileNum() {
        return fileNum;
    }

    public void setFileNum(long fileNum) {
        this.fileNum = fileNum;
    }

    public long getLogicSize() {
        return logicSize;
    }

    public void setLogicSize(long logicSize) {
        this.logicSize = logicSize;
    }

}
