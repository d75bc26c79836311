package com.aliyun.odps.studio.development;

import java.util.List;

/**
 * Where a file was last deployed to in one step: the endpoint and project, the resource and function
 * it made and the other resources the function uses. Kept as JSON with the file.
 */
public class DeploySaveRecord {
    private String endpoint;
    private String projectName;
    private String resourceName;
    private String functionName;
    /**
     * Names of the resources the function uses besides resourceName; null until set.
     */
    private List<String> additionalResources;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public List<String> getAdditionalResources() {
        return additionalResources;
    }

    public void setAdditionalResources(List<String> additionalResources) {
        // The list is kept as passed, not copied, so later changes by the caller show here.
        this.additionalResources = additionalResources;
    }
}
