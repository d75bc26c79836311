/*
 * Builds the service's REST URLs by joining the configured endpoint with fixed path templates and
 * filling in source, task, agent or job ids. The source id is read from MMAClient each time a
 * source-scoped URL is built, so a later setSourceId shows in the next URL built.
 */
package com.aliyun.odps.mma.agent.rest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class MMSApi {

    /**
     * Used as the URL prefix exactly as configured; unlike in MMAClient, no scheme is stripped or
     * added.
     */
    @Value("${mms.endpoint:maxcompute.aliyuncs.com}")
    private String mmaEndpoint;

    /**
     * Holds the source id: the ini's, or the one AgentMain sets once registration attaches a source.
     */
    @Autowired
    private MMAClient mmaClient;

    /**
     * Placeholders in braces are filled by plain string replacement; a template with none, like
     * AGENTS, is appended unchanged.
     */
    static String AGENTS = "/agents";
    static String AGENT = "/agents/{agentId}";
    static String INSTRUMENT = "/sources/{sourceId}/agent";
    static String META_TASK_PROGRESS = "/sources/{sourceId}/scan/progress";
    static String META_TASK_STATUS = "/sources/{sourceId}/scan/status";
    static String RESET_SOURCE = "/sources/{sourceId}/tasks/reset";
    static String TASK_STATUS = "/sources/{sourceId}/tasks/{taskId}/status";
    static String TASK_LOG = "/sources/{sourceId}/tasks/{taskId}/log";
    static String TASK_ODPS = "/sources/{sourceId}/tasks/{taskId}/odps";
    static String JOBS = "/sources/{sourceId}/jobs/{jobId}";

    public String instrument() {
        return renderUrl(INSTRUMENT);
    }

    public String agents() {
        return String.format("%s%s", mmaEndpoint, AGENTS);
    }

    /**
     * For example agentId 42 yields the endpoint followed by /agents/42.
     */
    public String agent(Long agentId) {
        return String.format("%s%s", mmaEndpoint, AGENT.replace("{agentId}", agentId.toString()));
    }

    public String metaTaskProgress() {
        return renderUrl(META_TASK_PROGRESS);
    }

    public String metaTaskStatus() {
        return renderUrl(META_TASK_STATUS);
    }

    public String resetSource() {
        return renderUrl(RESET_SOURCE);
    }

    public String taskStatus(Long taskId) {
        return renderTaskUrl(TASK_STATUS, taskId);
    }

    public String taskLog(Long taskId) {
        return renderTaskUrl(TASK_LOG, taskId);
    }

    public String taskOdps(Long taskId) {
        return renderTaskUrl(TASK_ODPS, taskId);
    }

    public String jobs(Long jobId) {
        return renderJobUrl(JOBS, jobId);
    }

    /**
     * Fills only {sourceId}; if getSourceId returns null, String.replace throws
     * NullPointerException.
     */
    private String renderUrl(String url) {
        return String.format("%s%s", mmaEndpoint, url.replace("{sourceId}", mmaClient.getSourceId()));
    }

    /**
     * Fills {sourceId} and then {taskId}; with source 7 and task 15, TASK_LOG becomes the endpoint
     * followed by /sources/7/tasks/15/log.
     */
    private String renderTaskUrl(String url, Long taskId) {
        return String.format("%s%s", mmaEndpoint,
                             url
                                 .replace("{sourceId}", mmaClient.getSourceId())
                                 .replace("{taskId}", taskId.toString()
                                 ));
    }

    /**
     * Works like renderTaskUrl but fills {jobId}; only jobs uses it.
     */
    private String renderJobUrl(String url, Long jobId) {
        return String.format("%s%s", mmaEndpoint,
                             url
                                 .replace("{sourceId}", mmaClient.getSourceId())
                                 .replace("{jobId}", jobId.toString()
                                 ));
    }
}
