// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class UpdateMmsAsyncTaskRequest {
    public String status;
    public String result;
    public String errorMsg;

    public UpdateMmsAsyncTaskRequest setStatus(String status) { this.status = status; return this; }
    public UpdateMmsAsyncTaskRequest setResult(String result) { this.result = result; return this; }
    public UpdateMmsAsyncTaskRequest setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; return this; }
}
