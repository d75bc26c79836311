/*
 * Holds the display data for one task: a row-by-column table of values and summary strings for
 * minimum, maximum and average instance time, planned CPU and memory, total time and run mode.
 * Every value is a plain field behind a getter and setter with no conversion, so numeric-looking
 * values stay strings and unset ones stay null.
 */
package com.aliyun.odps.studio.job.info;

import java.util.Vector;

public class FuxiTaskTabData {
    /** table data */
    private Vector<Vector<Object>> tableData;

    /**
     * The instance time fields hold text as given; nothing here computes them from the table rows.
     */
    private String minInstTime;
    private String maxInstTime;
    private String avgInstTime;
    private String planedCpu;
    private String planedMem;
    private String totalTime;
    private String runMode;

    public String getAvgInstTime() {
        return avgInstTime;
    }

    public void setAvgInstTime(String avgInstTime) {
        this.avgInstTime = avgInstTime;
    }

    public String getMaxInstTime() {
        return maxInstTime;
    }

    public void setMaxInstTime(String maxInstTime) {
        this.maxInstTime = maxInstTime;
    }

    public String getMinInstTime() {
        return minInstTime;
    }

    public void setMinInstTime(String minInstTime) {
        this.minInstTime = minInstTime;
    }

    public String getPlanedCpu() {
        return planedCpu;
    }

    public void setPlanedCpu(String planedCpu) {
        this.planedCpu = planedCpu;
    }

    public String getPlanedMem() {
        return planedMem;
    }

    public void setPlanedMem(String planedMem) {
        this.planedMem = planedMem;
    }

    public Vector<Vector<Object>> getTableData() {
        return tableData;
    }

    public void setTableData(Vector<Vector<Object>> tableData) {
        this.tableData = tableData;
    }

    public String getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(String totalTime) {
        this.totalTime = totalTime;
    }

    public String getRunMode() {
        return this.runMode;
    }

    public void setRunMode(String mode) {
        this.runMode = mode;
    }

}
