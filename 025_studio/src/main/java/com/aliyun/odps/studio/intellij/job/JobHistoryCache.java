/*
 * Keeps application-wide records of finished ODPS job instances and persists them through the
 * platform's state mechanism to odpsJobHistoryCache.xml in the application config directory.
 * addInCache stores only instances whose status is historical. getState and loadState convert
 * between the map and an array of plain public-field records for serialization.
 */
package com.aliyun.odps.studio.intellij.job;

import com.aliyun.odps.studio.common.StudioOdpsInfo;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "OdpsJobHistoryCache",
        storages = {
                @Storage(file = "$APP_CONFIG$/odpsJobHistoryCache.xml")}
)
public class JobHistoryCache implements ApplicationComponent,
        PersistentStateComponent<JobHistoryCache.JobInfoCache[]> {

    public static class JobInfoCache {
        public String projectName;
        public String instanceId;
        public StudioOdpsInfo.Status status;
        public String name;
        public String type;
        public Integer priority;
    }

    Map<String, JobInfoCache> historicalJobs = new HashMap<>();

    public void addInCache(StudioOdpsInfo.Instance item) {
        JobInfoCache jobInfoCache = new JobInfoCache();
        jobInfoCache.status = item.getStatus();
        // Instances whose status is not historical are dropped without being stored.
        if (jobInfoCache.status.isHistorical()) {
            jobInfoCache.projectName = item.getProjectName();
            jobInfoCache.instanceId = item.getId();
            jobInfoCache.name = item.getName();
            jobInfoCache.type = item.getType();
            jobInfoCache.priority = item.getPriority();

            // The key is the project name joined directly to the instance id, e.g. "proj" and
            // "123" give "proj123". A repeated instance replaces the earlier record.
            historicalJobs.put(item.getProjectName() + item.getId(), jobInfoCache);
        }
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {

    }

    @NotNull
    @Override
    public String getComponentName() {
        return "OdpsJobHistoryCache";
    }

    @Nullable
    @Override
    public JobInfoCache[] getState() {
        // An empty map produces an empty array.
        return historicalJobs.values().toArray(new JobInfoCache[historicalJobs.size()]);
    }

    @Override
    public void loadState(JobInfoCache[] jobInfoCaches) {
        // A null state leaves the current map untouched. Otherwise the map is rebuilt with the
        // same key scheme as addInCache, and the last duplicate wins.
        if (jobInfoCaches != null) {
            historicalJobs.clear();
            Arrays.stream(jobInfoCaches).forEach(i -> {
                JobInfoCache cache = historicalJobs.put(i.projectName+i.instanceId, i);
            });
        }
    }

}
