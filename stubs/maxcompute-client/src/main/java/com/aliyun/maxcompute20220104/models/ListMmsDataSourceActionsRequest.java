// Stand-in for the migration API SDK model of the same name: only the members the migration agent uses.
package com.aliyun.maxcompute20220104.models;

public class ListMmsDataSourceActionsRequest {
    public String agentKey;
    public Integer availableWorker;
    public String region;
    public Boolean isInVpc;

    public ListMmsDataSourceActionsRequest setAgentKey(String agentKey) { this.agentKey = agentKey; return this; }
    public ListMmsDataSourceActionsRequest setAvailableWorker(Integer availableWorker) { this.availableWorker = availableWorker; return this; }
    public ListMmsDataSourceActionsRequest setRegion(String region) { this.region = region; return this; }
    public ListMmsDataSourceActionsRequest setIsInVpc(Boolean isInVpc) { this.isInVpc = isInVpc; return this; }
}
