/*
 * Local-run implementation of OdpsEx: it owns one LocalInstances bound to itself and a default
 * project, and answers other queries with fixed values or null.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.compiler.meta.Caches;
import com.aliyun.odps.compiler.meta.Projects;
import com.aliyun.odps.studio.job.odps.InstancesEx;
import com.aliyun.odps.studio.job.odps.OdpsEx;
import com.aliyun.odps.studio.project.odps.StudioOdps;

import java.util.Map;

public class LocalOdps implements OdpsEx {
    private String defaultProject;
    private String endPoint = "local run endpoint";
    private StudioOdps studioOdps;
    private LocalInstances instances;

    public LocalOdps(StudioOdps studioOdps){
        this.studioOdps = studioOdps;
        // Passing this lets LocalInstances read the default project when it creates tasks; the
        // project is set on the next line, before any create can run.
        instances = new LocalInstances(this);
        setDefaultProject(studioOdps.getDefaultProject());
    }

    public StudioOdps getStudioOdps(){
        return studioOdps;
    }

    @Override
    public InstancesEx instances() {
        return instances;
    }

    @Override
    public String getEndpoint() {
        return endPoint;
    }

    @Override
    public int getJobPriority() {
        return 1;
    }

    @Override
    public String getSQLCost(String script, Map<String, String> properties) {
        return "local run SQLCost info";
    }

    @Override
    public OdpsEx setSecurityConfig(String key, String value) {
        // Security settings are ignored; returning this keeps call chains working.
        return this;
    }

    @Override
    public String getDefaultProject() {
        return defaultProject;
    }

    @Override
    public void setDefaultProject(String project) {
        defaultProject = project;
    }

    @Override
    public Projects getProjects() {
        // Project metadata and caches are not available in local runs, so callers get null.
        return null;
    }

    public Caches getCaches(){
        return null;
    }

    public void close(){

    }
}
