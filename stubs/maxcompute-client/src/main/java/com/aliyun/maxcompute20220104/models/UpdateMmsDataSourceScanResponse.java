// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class UpdateMmsDataSourceScanResponse {
    private final UpdateMmsDataSourceScanResponseBody body;

    public UpdateMmsDataSourceScanResponse(UpdateMmsDataSourceScanResponseBody body) { this.body = body; }

    public UpdateMmsDataSourceScanResponseBody getBody() { return body; }
}
