// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class CreateMmsTaskLogRequest {
    public Long taskId;
    public String action;
    public String status;
    public String msg;

    public CreateMmsTaskLogRequest setTaskId(Long taskId) { this.taskId = taskId; return this; }
    public CreateMmsTaskLogRequest setAction(String action) { this.action = action; return this; }
    public CreateMmsTaskLogRequest setStatus(String status) { this.status = status; return this; }
    public CreateMmsTaskLogRequest setMsg(String msg) { this.msg = msg; return this; }
}
