/*
 * Wraps a task and derives three things from its name: an id, a display name and the ids it
 * depends on, all by splitting on underscores. In-degree is the count of parsed depends.
 * Out-degree scans a supplied map for nodes whose depends contain this id, one full pass per call.
 * Example: "M3_1_2_job0" gives id "3" and name "M3_1_2".
 */
package com.aliyun.odps.studio.job.graph.model;

import com.aliyun.odps.studio.component.util.CollectionsUtil;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.info.FuxiTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FuxiTaskNode {
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
    private String id;
    private String taskName;
    private List<String> depends;
    private FuxiTask fuxiTask;


    public FuxiTaskNode(FuxiTask task) {
        fuxiTask = task;
        this.id = parseTaskId(task.getName());
        this.taskName = parseTaskName(task.getName());
        this.depends = parseTaskDepends(task.getName());
    }

    public static List<String> parseTaskDepends(String taskName) {
        List<String> depends = new ArrayList<>();
        // Segment 0 is the part parseTaskId reads, so the loop starts at 1. A name without an
        // underscore yields no depends.
        if (taskName == null || taskName.equals("")) return depends;
        if (!taskName.contains("_")) return depends;
        String[] parts = taskName.split("_");
        for (int i = 1; i < parts.length; i++) {
            if (StringUtil.isNumeric(parts[i])) {
                depends.add(parts[i]);
            }
        }
        return depends;
    }

    public static String parseTaskId(String taskName) {
        if (taskName == null || taskName.equals("")) return null;
        int pos = taskName.indexOf("_");
        int end = taskName.length();
        String taskId = null;
        if (pos == -1) {
            taskId = taskName.substring(0, end);
        } else {
            taskId = taskName.substring(0, pos);
        }
        // Takes the first run of digits in the first segment, so "J12a3" gives "12". If the
        // segment has no digits, the whole segment is the id, so "R_1" gives "R".
        Matcher matcher = NUMBER_PATTERN.matcher(taskId);
        return matcher.find() ? matcher.group() : taskId;
    }

    public static String parseTaskName(String fuxiTaskName) {
        if (fuxiTaskName == null || fuxiTaskName.equals(""))
            return null;
        // Cuts at the first "_job", so "R5_2_job_0" becomes "R5_2". A name without "_job" is kept
        // whole.
        return fuxiTaskName.indexOf("_job") != -1 ? fuxiTaskName.substring(0, fuxiTaskName.indexOf("_job")) : fuxiTaskName;
    }

    public int getTaskInDegree() {
        return CollectionsUtil.isEmpty(depends) ? 0 : depends.size();
    }

    /**
     * Counts the nodes in the map that list this node's id among their depends. An empty map gives
     * 0.
     */
    public int getTaskOutDegree(Map<String, FuxiTaskNode> fuxiTaskNodeMap) {
        int degree = 0;
        for (FuxiTaskNode taskNode : fuxiTaskNodeMap.values()) {
            if (CollectionsUtil.isNotEmpty(taskNode.depends) && taskNode.depends.contains(id)) {
                degree++;
            }
        }
        return degree;
    }

    public String getId() {
        return id;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public FuxiTask getFuxiTask() {
        return fuxiTask;
    }

    public List<String> getDepends() {
        return depends;
    }
}
