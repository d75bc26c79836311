// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

/**
 * This stub is a plain class that Gson writes under its Java field names, while the SDK's model
 * extends TeaModel and names its JSON keys through NameInMap annotations.
 */
public class UpdateMmsDataSourceScanRequest {
    public Integer progress;
    public String status;
    public UpdateMmsDataSourceScanRequestResult result;
    public Boolean isInVpc;
    public String fileName;
    public String errorMsg;

    public UpdateMmsDataSourceScanRequest setProgress(Integer progress) { this.progress = progress; return this; }
    public UpdateMmsDataSourceScanRequest setStatus(String status) { this.status = status; return this; }
    public UpdateMmsDataSourceScanRequest setResult(UpdateMmsDataSourceScanRequestResult result) { this.result = result; return this; }
    public UpdateMmsDataSourceScanRequest setIsInVpc(Boolean isInVpc) { this.isInVpc = isInVpc; return this; }
    public UpdateMmsDataSourceScanRequest setFileName(String fileName) { this.fileName = fileName; return this; }
    public UpdateMmsDataSourceScanRequest setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; return this; }

    public static class UpdateMmsDataSourceScanRequestResult {
        public Integer databases;
        public Integer tables;
        public Integer partitions;

        public UpdateMmsDataSourceScanRequestResult setDatabases(Integer databases) { this.databases = databases; return this; }
        public UpdateMmsDataSourceScanRequestResult setTables(Integer tables) { this.tables = tables; return this; }
        public UpdateMmsDataSourceScanRequestResult setPartitions(Integer partitions) { this.partitions = partitions; return this; }
    }
}
