// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class GetMmsAuthFileResponseBody {
    public GetMmsAuthFileResponseBodyData data;

    public GetMmsAuthFileResponseBodyData getData() { return data; }

    public static class GetMmsAuthFileResponseBodyData {
        public String content;

        public String getContent() { return content; }
    }
}
