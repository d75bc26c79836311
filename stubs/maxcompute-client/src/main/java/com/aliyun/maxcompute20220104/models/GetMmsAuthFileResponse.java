// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class GetMmsAuthFileResponse {
    private final GetMmsAuthFileResponseBody body;

    public GetMmsAuthFileResponse(GetMmsAuthFileResponseBody body) { this.body = body; }

    public GetMmsAuthFileResponseBody getBody() { return body; }
}
