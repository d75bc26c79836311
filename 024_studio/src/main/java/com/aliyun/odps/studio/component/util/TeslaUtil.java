/*
 * Builds quota console links by filling the cluster, quota group id and project into two URL
 * templates.
 */
package com.aliyun.odps.studio.component.util;

public class TeslaUtil {
    private static final String QUOTA_GROUP_URL = "https://quota-console.example/maxc/#/business/quota/metric?region=cn-internal&cluster=%s&quota_id=%s&project=%s";
    private static final String JOB_QUEUE_URL = "https://quota-console.example/maxc/#/business/quota/list?region=cn-internal&cluster=%s&quota_id=%s&project=%s";

    /**
     * The arguments fill the placeholders in template order, without encoding; the two templates
     * differ only in their path.
     */
    public static final String getQuotaGroupUrl(String clusterName, String quotaGroupId, String projectName) {
        return String.format(
                QUOTA_GROUP_URL, clusterName, quotaGroupId, projectName);
    }

    public static final String getJobQueueUrl(String clusterName, String quotaGroupId, String projectName) {
        return String.format(
                JOB_QUEUE_URL, clusterName, quotaGroupId, projectName);
    }
}
