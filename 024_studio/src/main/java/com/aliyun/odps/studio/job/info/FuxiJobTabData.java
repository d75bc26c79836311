/*
 * Holds the display data for one job: a row-by-column table of values, job-level summary strings
 * for name, CPU, memory and time cost and the two run modes, and a map of per-task data keyed by
 * string. Every value is stored as given by a plain setter, with no parsing or validation. Each
 * getter returns whatever was last set, which may be null.
 */
package com.aliyun.odps.studio.job.info;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;
import java.util.Vector;

public class FuxiJobTabData {
    // table data
    private Vector<Vector<Object>> tableData;

    // job info
    private String jobName;
    private String costCpu;
    private String costMem;
    private String costTime;
    private String runMode;
    private String runTimeMode;

    /**
     * Because of the ignore annotation, Jackson skips this map when reading or writing JSON. The
     * per-task entries are therefore not carried through JSON and must be set in code through the
     * setter.
     */
    @JsonIgnore
    private Map<String, FuxiTaskTabData> taskDataMap;

    public String getCostCpu() {
        return costCpu;
    }

    public void setCostCpu(String costCpu) {
        this.costCpu = costCpu;
    }

    public String getCostMem() {
        return costMem;
    }

    public void setCostMem(String costMem) {
        this.costMem = costMem;
    }

    public String getCostTime() {
        return costTime;
    }

    public void setCostTime(String costTime) {
        this.costTime = costTime;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getRunMode() {
        return runMode;
    }

    public void setRunMode(String runMode) {
        this.runMode = runMode;
    }

    public String getRunTimeMode() {
        return runTimeMode;
    }

    public void setRunTimeMode(String runTimeMode) {
        this.runTimeMode = runTimeMode;
    }

    public Vector<Vector<Object>> getTableData() {
        return tableData;
    }

    public void setTableData(Vector<Vector<Object>> tableData) {
        this.tableData = tableData;
    }

    public Map<String, FuxiTaskTabData> getTaskDataMap() {
        return taskDataMap;
    }

    public void setTaskDataMap(Map<String, FuxiTaskTabData> taskDataMap) {
        this.taskDataMap = taskDataMap;
    }

}
