/*
 * Stands in for a function known only by project and name, which come from the constructor. Every
 * other accessor reports nothing: class path, owner and times are null, and the resource list is
 * empty.
 */
package com.aliyun.odps.studio.project.odps;

import com.aliyun.odps.compiler.meta.Function;
import com.aliyun.odps.compiler.meta.Resource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmptyStudioFunction implements Function {
    private String project;
    private String name;

    public EmptyStudioFunction(String project, String name) {
        this.project = project;
        this.name = name;
    }

    @Override
    public String getClassPath() {
        return null;
    }

    @Override
    public List<Resource> getResources() {
        // Returns a fresh empty list on each call, so callers can iterate without a null check.
        return new ArrayList<>(0);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getProject() {
        return project;
    }

    public String getOwner() {
        return null;
    }

    public Date getCreationTime() {
        return null;
    }

    public Date getLastModifiedTime() {
        return null;
    }
}
