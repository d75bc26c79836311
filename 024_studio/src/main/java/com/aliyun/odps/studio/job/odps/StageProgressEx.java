/*
 * Progress of one stage: its name and status, worker counts by state, and input and output record
 * totals.
 */
package com.aliyun.odps.studio.job.odps;

public interface StageProgressEx {
    public String getStatusName();

    public int getRunningWorkers();

    public int getTerminatedWorkers();

    public int getTotalWorkers();

    public long getOutputRecords();

    public long getInputRecords();

    public String getName();
}
