// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class UpdateMmsDataSourceScanResponseBody {
    public UpdateMmsDataSourceScanResponseBodyData data;

    public UpdateMmsDataSourceScanResponseBodyData getData() { return data; }

    public static class UpdateMmsDataSourceScanResponseBodyData {
        public String url;
        public String fileName;

        public String getUrl() { return url; }
        public String getFileName() { return fileName; }
    }
}
