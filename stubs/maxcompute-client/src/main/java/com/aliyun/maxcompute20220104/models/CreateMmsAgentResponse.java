// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class CreateMmsAgentResponse {
    private final CreateMmsAgentResponseBody body;

    public CreateMmsAgentResponse(CreateMmsAgentResponseBody body) { this.body = body; }

    public CreateMmsAgentResponseBody getBody() { return body; }
}
