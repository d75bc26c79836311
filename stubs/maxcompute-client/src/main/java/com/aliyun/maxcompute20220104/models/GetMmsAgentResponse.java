// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class GetMmsAgentResponse {
    private final GetMmsAgentResponseBody body;

    public GetMmsAgentResponse(GetMmsAgentResponseBody body) { this.body = body; }

    public GetMmsAgentResponseBody getBody() { return body; }
}
