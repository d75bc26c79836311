package com.aliyun.odps.studio.job.logview.detail;

import java.util.List;

/**
 * A job of an instance in an offline logview file, with its tasks.
 */
public class FuxiJobModel {
    private String name;
    /**
     * The task list is kept as given, not copied, so changes through either reference show in
     * both.
     */
    private List<FuxiTaskModel> tasks;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<FuxiTaskModel> getTasks() {
        return tasks;
    }

    public void setTasks(List<FuxiTaskModel> tasks) {
        this.tasks = tasks;
    }
}
