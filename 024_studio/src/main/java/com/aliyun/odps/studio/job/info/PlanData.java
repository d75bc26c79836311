/*
 * Jackson-bound record of one plan holding its id, content, job name and query, with unknown JSON
 * keys ignored. The accessors only read and replace fields, so any field absent from the JSON
 * stays null.
 */
package com.aliyun.odps.studio.job.info;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PlanData {

    private String planId;
    private String planContent;
    private String jobName;
    private String query;

    public String getPlanId() {
        return planId;
    }

    public String getPlanContent() {
        return planContent;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public void setPlanContent(String planContent) {
        this.planContent = planContent;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
