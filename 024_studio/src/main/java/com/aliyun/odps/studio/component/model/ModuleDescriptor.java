/*
 * Tracks how one module is used. Every triggerUsed call bumps a total count and the first and last
 * use times. When usage statistics are allowed and a version is known, it also adds to a per-day
 * count, nested as version, then an eight-digit year-month-day string, then a count. The setters
 * and setDayUsage let stored data be loaded back, and convertToModuleBOs flattens the nested map
 * into one ModuleBO per version and day.
 */
package com.aliyun.odps.studio.component.model;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.component.util.StudioBundle;
import com.aliyun.odps.studio.option.StudioSettingsManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleDescriptor {

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");

    private static final String GROUP_ID_PREX = "group.";

    private String groupId;
    private String groupDisplayName;

    private String moduleId;
    private String moduleDisplayName;

    private long totalUsageCounts;

    private long firstTimeUsed;

    private long lastTimeUsed;

    private String tipFileName;

    private Map<String, Map<String, Long>> versionDayUsageMap;

    public ModuleDescriptor(String groupId, String moduleId) {
        this.groupId = groupId;
        // The group's display name is looked up under "group." plus the id, so groupId "udf" reads
        // bundle key "group.udf"; the module id itself is used as its bundle key.
        this.groupDisplayName = StudioBundle.moduleStatisticsBundleMsg(GROUP_ID_PREX + groupId);

        this.moduleId = moduleId;
        this.moduleDisplayName = StudioBundle.moduleStatisticsBundleMsg(moduleId);

        this.versionDayUsageMap = new HashMap<>();
    }

    public void triggerUsed() {
        // The total and both timestamps change even when statistics are switched off; only the
        // per-day map depends on the switch.
        totalUsageCounts++;

        long current = System.currentTimeMillis();

        // A firstTimeUsed of 0 means the module has not been used yet, so only the first call sets
        // it.
        if (firstTimeUsed == 0) {
            firstTimeUsed = current;
        }
        lastTimeUsed = current;

        // 开关是关闭的
        if (!StudioSettingsManager.getInstance().getStudioSettings().usageStatisticsSettings.allowStatistics) {
            return;
        }

        // The day key comes from the same timestamp as lastTimeUsed, formatted in the default time
        // zone.
        String currentDay = DATE_FORMAT.format(new Date(current));

        String studioVersion = StudioManager.getInstance().getCurrentVersion();
        // With no version there is no bucket for the day count, so the call logs a warning and
        // stops after the total has already been counted.
        if (StringUtil.isBlank(studioVersion)) {

            // 获取版本信息失败
            StudioManager.getInstance().getStudioLogger()
                    .warn(ModuleDescriptor.class,
                            StudioBundle.msg("studio.usage.statistics.descriptor.getStudioVersion.failed"));

            return;
        }
        Map<String, Long> dayUsage = versionDayUsageMap.get(studioVersion);
        if (dayUsage == null) {
            dayUsage = new HashMap<>();
            versionDayUsageMap.put(studioVersion, dayUsage);
        }

        // The first use on a day stores 1 and later uses add one, so a third call on the same day
        // leaves 3.
        if (dayUsage.get(currentDay) == null) {
            dayUsage.put(currentDay, 1L);
        } else {
            long dayUsageCount = dayUsage.get(currentDay);
            dayUsageCount++;
            dayUsage.put(currentDay, dayUsageCount);
        }

    }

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

    public long getTotalUsageCounts() {
        return totalUsageCounts;
    }

    public void setTotalUsageCounts(long totalUsageCounts) {
        this.totalUsageCounts = totalUsageCounts;
    }

    public long getFirstTimeUsed() {
        return firstTimeUsed;
    }

    public void setFirstTimeUsed(long firstTimeUsed) {
        this.firstTimeUsed = firstTimeUsed;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public Map<String, Map<String, Long>> getVersionDayUsageMap() {
        return versionDayUsageMap;
    }

    public void setVersionDayUsageMap(Map<String, Map<String, Long>> versionDayUsageMap) {
        this.versionDayUsageMap = versionDayUsageMap;
    }

    /**
     * Only adds an empty day map for a new version; existing counts for that version are kept.
     */
    public void setStudioVersion(String studioVersion) {
        if (versionDayUsageMap.get(studioVersion) == null) {
            versionDayUsageMap.put(studioVersion, new HashMap<>());
        }
    }

    /**
     * Overwrites the count for that day rather than adding to it, so loading stored data does not
     * double it.
     */
    public void setDayUsage(String studioVersion, String usageDay, Long usageCount) {
        if (versionDayUsageMap.get(studioVersion) == null) {
            setStudioVersion(studioVersion);
        }
        versionDayUsageMap.get(studioVersion).put(usageDay, usageCount);
    }

    /**
     * Clears the per-day counts only; the total and the first and last use times stay.
     */
    public void clearDayUsage() {
        versionDayUsageMap.clear();
    }

    /**
     * Makes one ModuleBO per version and day pair, in HashMap order; an empty map gives an empty
     * list.
     */
    public List<ModuleBO> convertToModuleBOs() {
        List<ModuleBO> moduleBOList = new ArrayList<>();

        for (Map.Entry<String, Map<String, Long>> entry : this.getVersionDayUsageMap().entrySet()) {
            String studioVersion = entry.getKey();
            for (Map.Entry<String, Long> dayUsageEntry : entry.getValue().entrySet()) {
                Long dayUsageCount = dayUsageEntry.getValue();
                ModuleBO moduleBO = new ModuleBO();
                moduleBO.setGroupId(this.getGroupId());
                moduleBO.setModuleId(this.getModuleId());
                moduleBO.setVersion(studioVersion);
                moduleBO.setUsageDay(dayUsageEntry.getKey());
                // A null count becomes 0 in the ModuleBO.
                moduleBO.setUsageCountInDay(dayUsageCount == null ? 0 : dayUsageCount);
                moduleBOList.add(moduleBO);
            }
        }
        return moduleBOList;
    }

    public String getTipFileName() {
        return tipFileName;
    }

    public void setTipFileName(String tipFileName) {
        this.tipFileName = tipFileName;
    }

    public String getGroupDisplayName() {
        return groupDisplayName;
    }

    public void setGroupDisplayName(String groupDisplayName) {
        this.groupDisplayName = groupDisplayName;
    }

    public String getModuleDisplayName() {
        return moduleDisplayName;
    }

    public void setModuleDisplayName(String moduleDisplayName) {
        this.moduleDisplayName = moduleDisplayName;
    }
}
