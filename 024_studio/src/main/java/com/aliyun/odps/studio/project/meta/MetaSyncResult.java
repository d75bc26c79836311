/*
 * Collects the outcome of a metadata copy for each name. Successes go into lists and failures into
 * maps from name to error message, kept apart for tables, functions and resources. The add methods
 * are synchronized on this object, so they can be called from several threads. toString prints
 * only the groups that have entries.
 */
package com.aliyun.odps.studio.project.meta;

import com.aliyun.odps.studio.component.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MetaSyncResult {

    private List<String> successTables = new ArrayList<>();
    /**
     * The failure maps are keyed by name, so a second failure for the same name replaces the
     * earlier message, while the success lists keep duplicates.
     */
    private Map<String, String> failedTables = new HashMap<>();

    private List<String> successFunctions = new ArrayList<>();
    private Map<String, String> failedFunctions = new HashMap<>();

    private List<String> successResources = new ArrayList<>();
    private Map<String, String> failedResources = new HashMap<>();

    public MetaSyncResult() {

    }

    @Override
    public String toString() {
        // Each non-empty group becomes one line, e.g. one copied table t1 and one failed resource
        // r gives "success tables:[t1]" then "failed resources:{r=msg}"; with nothing recorded the
        // result is the empty string.
        StringBuilder sb = new StringBuilder();
        if (CollectionsUtil.isNotEmpty(successTables)) {
            sb.append("success tables:").append(successTables).append("\n");
        }
        if (CollectionsUtil.isNotEmpty(failedTables)) {
            sb.append("failed tables:").append(failedTables).append("\n");
        }
        if (CollectionsUtil.isNotEmpty(successFunctions)) {
            sb.append("success functions:").append(successFunctions).append("\n");
        }
        if (CollectionsUtil.isNotEmpty(failedFunctions)) {
            sb.append("failed functions:").append(failedFunctions).append("\n");
        }
        if (CollectionsUtil.isNotEmpty(successResources)) {
            sb.append("success resources:").append(successResources).append("\n");
        }
        if (CollectionsUtil.isNotEmpty(failedResources)) {
            sb.append("failed resources:").append(failedResources).append("\n");
        }
        return sb.toString();
    }

    /**
     * All six add methods share this object's lock, so adds to different groups also wait on each
     * other.
     */
    public synchronized void addSuccessTable(String table) {
        successTables.add(table);
    }

    public synchronized void addFailedTable(String table, String msg) {
        failedTables.put(table, msg);
    }

    public synchronized void addSuccessFunction(String function) {
        successFunctions.add(function);
    }

    public synchronized void addFailedFunction(String function, String msg) {
        failedFunctions.put(function, msg);
    }

    public synchronized void addSuccessResource(String resource) {
        successResources.add(resource);
    }

    public synchronized void addFailedResource(String resource, String msg) {
        failedResources.put(resource, msg);
    }

}
