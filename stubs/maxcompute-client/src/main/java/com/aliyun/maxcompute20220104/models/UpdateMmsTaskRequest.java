// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class UpdateMmsTaskRequest {
    public String status;
    public Boolean hasPartitions;
    public Boolean setStart;

    public UpdateMmsTaskRequest setStatus(String status) { this.status = status; return this; }
    public UpdateMmsTaskRequest setHasPartitions(Boolean hasPartitions) { this.hasPartitions = hasPartitions; return this; }
    public UpdateMmsTaskRequest setSetStart(Boolean setStart) { this.setStart = setStart; return this; }
}
