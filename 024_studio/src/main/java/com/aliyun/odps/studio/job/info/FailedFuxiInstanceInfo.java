/*
 * Plain holder with four string fields, each set and read independently. Nothing is computed or
 * validated, and all fields start null.
 */
package com.aliyun.odps.studio.job.info;

/**
 * A task instance that failed or was rerun: its task, id, status and error.
 */
public class FailedFuxiInstanceInfo {
    private String taskName;
    private String id;
    private String status;
    /**
     * Null until set, so a row without an error text must be handled by whoever displays it.
     */
    private String error;

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
