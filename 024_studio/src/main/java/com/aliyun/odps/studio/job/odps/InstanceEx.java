/*
 * Contract for one job instance: its lifecycle (terminated, successful, stop, cancel, wait),
 * identity and owner, timing, and per-task names, results, status, progress, summaries and detail
 * JSON, plus queueing info, a logview URL and source XML. AbstractOfflineInstanceEx implements it
 * for instances loaded from a file. Callers must handle StudioOdpsException only where it is
 * declared; getId, getProject, getOwner, the time getters, getStatus, isTerminated,
 * cancelInstance, getVirtualFileName and getEndPoint declare none.
 */
package com.aliyun.odps.studio.job.odps;

import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface InstanceEx {
    /**
     * Job 的状态。
     * <p>
     * 在 Terminated 状态，instance 存在最终的状态，为两种：失败或成功。
     */
    public enum Status {
        /**
         * instance 正在运行中
         */
        RUNNING("Running"),
        /**
         * instance 被挂起。既没有运行也没有结束
         */
        SUSPENDED("Suspended"),
        /**
         * instance 已经结束
         * <p>
         * 进入了此状态后，最终会有成功或失败的执行状态
         */
        TERMINATED("Terminated");

        private String strVal;

        private Status(String strVal) {
            this.strVal = strVal;
        }
    }

    boolean isTerminated();

    boolean isSuccessful() throws StudioOdpsException;

    void stop() throws StudioOdpsException;

    /**
     * 等待 Instance 成功执行完毕；默认实现为空
     */
    default void waitForSuccess() throws StudioOdpsException {}

    String getId();

    String getProject();

    int getPriority() throws StudioOdpsException;

    String getJobName() throws StudioOdpsException;

    String getOwner();

    Date getStartTime();

    Date getEndTime();

    String getStatus();

    List<TaskEx> getTasks() throws StudioOdpsException;

    String getTaskName() throws StudioOdpsException;

    String getTaskQuotaJson(String taskName) throws StudioOdpsException;

    Map<String, String> getTaskResults() throws StudioOdpsException;

    /**
     * Like getTaskResults, but each value is a ResultEx that also carries the name of its format.
     */
    Map<String, ResultEx> getTaskResultsWithFormat() throws StudioOdpsException;

    Map<String, TaskStatusEx> getTaskStatus() throws StudioOdpsException;

    Set<String> getTaskNames() throws StudioOdpsException;

    String getTaskDetailJson2(final String taskName) throws StudioOdpsException;

    byte[] getTaskDetailJson2ForBytes(final String taskName) throws StudioOdpsException;

    String getTaskSummary(final String taskName) throws StudioOdpsException;

    List<StageProgressEx> getTaskProgress(String taskName) throws StudioOdpsException;

    QueueingInfoEx getQueueingInfo() throws StudioOdpsException;

    String setTaskInfo(String taskName, String key, String value) throws StudioOdpsException;

    String getTaskInfo(String taskName, String key) throws StudioOdpsException;

    String genLogViewUrl() throws StudioOdpsException;

    int cancelInstance();

    String getVirtualFileName();

    String getSourceXml() throws StudioOdpsException;

    String getEndPoint();

}
