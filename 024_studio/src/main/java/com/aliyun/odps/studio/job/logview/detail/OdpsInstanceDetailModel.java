/*
 * Mutable detail record for one instance: start and end times, a status string, a summary as plain
 * text and as JSON, a list of FuxiJobModel entries, and a SourceType tag for where the record came
 * from. The tag is read and written through the SourceTypeEntity methods.
 */
package com.aliyun.odps.studio.job.logview.detail;

import com.aliyun.odps.studio.job.logview.SourceTypeEntity;
import com.aliyun.odps.studio.job.logview.enums.SourceType;

import java.util.List;

public class OdpsInstanceDetailModel implements SourceTypeEntity {

    /** 开始时间 */
    private Long startTime;

    /** 结束时间 */
    private Long endTime;

    /** job的状态 */
    private String instanceStatus;

    /** 记录job summary信息 */
    private String summary;

    /** 记录job summary的json */
    private String jsonSummary;

    /** 具体job的详情内容 */
    private List<FuxiJobModel> jobs;

    /** 记录数据来源 */
    private SourceType sourceType;

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getJsonSummary() {
        return jsonSummary;
    }

    public void setJsonSummary(String jsonSummary) {
        this.jsonSummary = jsonSummary;
    }

    /**
     * Returns the list reference itself, so changes made through it alter this record. It is null
     * until setJobs is called.
     */
    public List<FuxiJobModel> getJobs() {
        return jobs;
    }

    public void setJobs(List<FuxiJobModel> jobs) {
        this.jobs = jobs;
    }

    public String getInstanceStatus() {
        return instanceStatus;
    }

    public void setInstanceStatus(String instanceStatus) {
        this.instanceStatus = instanceStatus;
    }

    /**
     * The times are boxed Long, so a missing start or end time is null rather than zero, and
     * unboxing one without a check throws NullPointerException.
     */
    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns null until set. SourceType.getSourceType also returns null for an unrecognized
     * string, so a null tag can come from either path.
     */
    @Override
    public SourceType getSourceType() {
        return this.sourceType;
    }

    @Override
    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }
}
