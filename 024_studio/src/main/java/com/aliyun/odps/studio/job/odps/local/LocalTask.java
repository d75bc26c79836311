/*
 * Describes a task of a local instance and implements TaskEx with a plain name, comment, command
 * text and properties map. The remaining methods return fixed results: new empty maps and lists,
 * or null. A caller can read them from any task without it having run.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.studio.job.info.OdpsTaskDetail;
import com.aliyun.odps.studio.job.odps.StageProgressEx;
import com.aliyun.odps.studio.job.odps.TaskEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A task of a local instance: its name, comment, text and properties. A plain local task has run
 * nothing, so its info, detail, summary and progress are empty; LocalSQLTask fills them.
 */
public class LocalTask implements TaskEx {
    protected String name;
    protected String comment;
    protected String commandText;
    /**
     * Starts as an empty HashMap, so getProperties returns null only after setProperties(null).
     */
    protected Map<String, String> properties = new HashMap<>();

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String getCommandText() {
        return commandText;
    }

    public void setCommandText(String commandText) {
        this.commandText = commandText;
    }

    @Override
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // Stores the map as given, so later changes by the caller show here.
        this.properties = properties;
    }

    /**
     * A new empty map on each call, so callers may add to it without affecting any other task.
     */
    public Map<String, String> getCommonInfo() {
        return new HashMap<>();
    }

    /**
     * Null here, unlike the map and list methods, so callers must check before parsing.
     */
    public String getTaskDetailJson2() {
        return null;
    }

    public OdpsTaskDetail getTaskDetail() {
        return null;
    }

    public Map<String, String> getTaskSummary() {
        return new HashMap<>();
    }

    /**
     * Empty rather than null, so callers can loop over it without a check.
     */
    public List<StageProgressEx> getTaskProgress() {
        return new ArrayList<>();
    }

    public String getSourceXml() {
        return null;
    }
}
