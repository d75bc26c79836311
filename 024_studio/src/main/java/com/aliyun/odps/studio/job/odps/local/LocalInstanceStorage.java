/*
 * Holds what a finished local instance leaves, as a bean written as JSON into its folder and read
 * back to list and show the instance again. Fields cover identity, project, owner, times and
 * status, the task list with per-task status and result maps, task detail both as JSON text and as
 * a parsed OdpsTaskDetail, summary, stage progress and source XML. Readers should check
 * isDataReady before trusting the other fields.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.studio.job.info.OdpsTaskDetail;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What a finished local instance leaves behind, kept as JSON in its folder so the instance can be
 * listed and shown again: ids, times, status, tasks with their statuses, results, detail, summary,
 * progress and source. dataReady is set once everything else is filled.
 */
public class LocalInstanceStorage {
    private String id;
    /**
     * successful and terminated have setters here but no getters.
     */
    private boolean successful;
    private boolean terminated;
    private String project;
    private String owner;
    /**
     * java.util.Date, so both times are instants rather than the millisecond Longs of the logview
     * models.
     */
    private Date startTime;
    private Date endTime;
    private String status;
    private List<LocalTask> tasks;
    /**
     * Status and results are maps keyed by a String, while tasks is a list; the three are filled
     * separately, and nothing here checks that the keys match the tasks.
     */
    private Map<String, LocalTaskStatus> taskStatus;
    private Map<String, LocalResult> taskResults;
    /**
     * Task detail is kept twice, as raw JSON text here and parsed as OdpsTaskDetail below, and the
     * two are set independently.
     */
    private String taskDetailJson;
    private OdpsTaskDetail odpsTaskDetail;
    /**
     * One String here, while LocalTask.getTaskSummary returns a map.
     */
    private String taskSummary;
    /**
     * Stage progress as LocalStageProgress, whereas LocalTask.getTaskProgress returns
     * StageProgressEx.
     */
    private List<LocalStageProgress> taskProgress;
    private String sourceXml;
    /**
     * Defaults to false, so an object read back before filling finished reports its data as not
     * ready.
     */
    private boolean dataReady;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<LocalTask> getTasks() {
        return tasks;
    }

    public void setTasks(List<LocalTask> tasks) {
        this.tasks = tasks;
    }

    public Map<String, LocalTaskStatus> getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(Map<String, LocalTaskStatus> taskStatus) {
        this.taskStatus = taskStatus;
    }

    public Map<String, LocalResult> getTaskResults() {
        return taskResults;
    }

    public void setTaskResults(Map<String, LocalResult> taskResults) {
        this.taskResults = taskResults;
    }

    public String getTaskDetailJson() {
        return taskDetailJson;
    }

    public void setTaskDetailJson(String taskDetailJson) {
        this.taskDetailJson = taskDetailJson;
    }

    public OdpsTaskDetail getOdpsTaskDetail() {
        return odpsTaskDetail;
    }

    public void setOdpsTaskDetail(OdpsTaskDetail odpsTaskDetail) {
        this.odpsTaskDetail = odpsTaskDetail;
    }

    public String getTaskSummary() {
        return taskSummary;
    }

    public void setTaskSummary(String taskSummary) {
        this.taskSummary = taskSummary;
    }

    public List<LocalStageProgress> getTaskProgress() {
        return taskProgress;
    }

    public void setTaskProgress(List<LocalStageProgress> taskProgress) {
        this.taskProgress = taskProgress;
    }

    public String getSourceXml() {
        return sourceXml;
    }

    public void setSourceXml(String sourceXml) {
        this.sourceXml = sourceXml;
    }

    /**
     * While this returns false, treat the other fields as incomplete.
     */
    public boolean isDataReady() {
        return dataReady;
    }

    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }
}
