/*
 * A mutable row of usage data that UsageBO carries in its module list. The String fields start
 * null, and the count starts at 0 until it is set.
 */
package com.aliyun.odps.studio.component.model;

/**
 * Usage of one studio module on one day under one studio version, as sent with the usage statistics.
 */
public class ModuleBO {
    private String groupId;
    private String moduleId;
    private String version;
    /**
     * usageDay is a plain String. Nothing here parses or checks its format, so it keeps whatever
     * form the caller gives it.
     */
    private String usageDay;
    /**
     * The count is a long. A row whose count is never set reads 0.
     */
    private long usageCountInDay;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUsageDay() {
        return usageDay;
    }

    public void setUsageDay(String usageDay) {
        this.usageDay = usageDay;
    }

    public long getUsageCountInDay() {
        return usageCountInDay;
    }

    public void setUsageCountInDay(long usageCountInDay) {
        this.usageCountInDay = usageCountInDay;
    }
}
