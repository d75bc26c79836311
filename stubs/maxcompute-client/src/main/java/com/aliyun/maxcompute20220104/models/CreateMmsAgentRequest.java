// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class CreateMmsAgentRequest {
    public String agentName;

    public CreateMmsAgentRequest setAgentName(String agentName) { this.agentName = agentName; return this; }
}
