/*
 * Declares four job lifecycle operations, none taking arguments or returning results.
 */
package com.aliyun.odps.sqltask;

public interface JobManager {

    public void submitJob();

    public void cancelJob();

    public void getJobStatus();

    public void getJobDetail();
}
