/*
 * Plain bean holding one scatter point: identifiers and a color, two Long time values, a latency,
 * and byte and record counts for input and output. Setters store values as given, so every Long
 * field stays null until it is set.
 */
package com.aliyun.odps.studio.job.info;

@SuppressWarnings("unused")
public class FuxiInstanceScatterData {
    private String jobName;
    private String tName;
    private String color;

    private String id;
    /**
     * Boxed Long fields, so a missing value is null instead of 0.
     */
    private Long sT;
    private Long eT;
    private Long latency;
    private Long inBytes;
    private Long outBytes;
    private Long inRecords;
    private Long outRecords;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getsT() {
        return sT;
    }

    public void setsT(Long sT) {
        this.sT = sT;
    }

    public Long geteT() {
        return eT;
    }

    public void seteT(Long eT) {
        this.eT = eT;
    }

    public Long getLatency() {
        return latency;
    }

    public void setLatency(Long latency) {
        this.latency = latency;
    }

    public Long getInBytes() {
        return inBytes;
    }

    public void setInBytes(Long inBytes) {
        this.inBytes = inBytes;
    }

    public Long getOutBytes() {
        return outBytes;
    }

    public void setOutBytes(Long outBytes) {
        this.outBytes = outBytes;
    }

    public Long getInRecords() {
        return inRecords;
    }

    public void setInRecords(Long inRecords) {
        this.inRecords = inRecords;
    }

    public Long getOutRecords() {
        return outRecords;
    }

    public void setOutRecords(Long outRecords) {
        this.outRecords = outRecords;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    /**
     * This getter and setTName are capitalised differently from the other accessors, which also
     * changes the property name derived from them.
     */
    public String getTName() {
        return tName;
    }

    public void setTName(String tName) {
        this.tName = tName;
    }
}
