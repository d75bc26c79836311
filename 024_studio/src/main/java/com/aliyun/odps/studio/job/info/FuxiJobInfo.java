package com.aliyun.odps.studio.job.info;

/**
 * A job of an instance as listed in the timeline's job selector.
 */
public class FuxiJobInfo {
    /**
     * Only the name is kept; it may be null until set.
     */
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
