// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class GetMmsAgentResponseBody {
    public GetMmsAgentResponseBodyData data;

    public GetMmsAgentResponseBodyData getData() { return data; }

    public static class GetMmsAgentResponseBodyData {
        public Long sourceId;
        public String key;

        public Long getSourceId() { return sourceId; }
        public String getKey() { return key; }
    }
}
