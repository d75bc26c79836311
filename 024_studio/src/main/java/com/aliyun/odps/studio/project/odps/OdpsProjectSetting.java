/*
 * A mutable holder of per-project sync limits with defaults. It covers the maximum number of
 * entities to iterate, timeouts for entity iteration, tables and functions, and a regular
 * expression for names left out of sync. getDefaultSetting returns a fresh instance, so changing
 * one does not affect another.
 */
package com.aliyun.odps.studio.project.odps;

public class OdpsProjectSetting {
    private int entityIteratorMaxNum = 25000;
    private int entityIteratorTimeout = 120;
    private int tableTimeout = 5;
    private int functionTimeout = 30;
    /**
     * Anchored at the start, and it needs at least one character after a listed prefix. So
     * "tmp_pyodps_x" matches but "tmp_pyodps_" alone does not.
     */
    private String notSyncPattern = "^(_tmp_|tmp_pyodps_|jdbc_temp_tbl_|pai_temp_|temp_xlib_table_).+";

    public static OdpsProjectSetting getDefaultSetting() {
        return new OdpsProjectSetting();
    }

    public int getEntityIteratorMaxNum() {
        return entityIteratorMaxNum;
    }

    public void setEntityIteratorMaxNum(int entityIteratorMaxNum) {
        this.entityIteratorMaxNum = entityIteratorMaxNum;
    }

    public int getEntityIteratorTimeout() {
        return entityIteratorTimeout;
    }

    public void setEntityIteratorTimeout(int entityIteratorTimeout) {
        this.entityIteratorTimeout = entityIteratorTimeout;
    }

    public int getTableTimeout() {
        return tableTimeout;
    }

    public void setTableTimeout(int tableTimeout) {
        this.tableTimeout = tableTimeout;
    }

    public int getFunctionTimeout() {
        return functionTimeout;
    }

    public void setFunctionTimeout(int functionTimeout) {
        this.functionTimeout = functionTimeout;
    }

    public String getNotSyncPattern() {
        return notSyncPattern;
    }

    public void setNotSyncPattern(String notSyncPattern) {
        this.notSyncPattern = notSyncPattern;
    }

}
