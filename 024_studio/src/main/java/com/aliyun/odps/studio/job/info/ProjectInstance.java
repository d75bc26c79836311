/*
 * Pairs a StudioOdpsProject with an InstanceEx so both can be passed and compared as one value.
 * Equality depends on the project and the instance id, not on the InstanceEx object itself.
 */
package com.aliyun.odps.studio.job.info;

import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

public class ProjectInstance {

    private StudioOdpsProject odpsProject;
    private InstanceEx instanceEx;

    public ProjectInstance(StudioOdpsProject odpsProject, InstanceEx instanceEx) {
        this.odpsProject = odpsProject;
        this.instanceEx = instanceEx;
    }

    public InstanceEx getInstanceEx() {
        return instanceEx;
    }

    public void setInstanceEx(InstanceEx instanceEx) {
        this.instanceEx = instanceEx;
    }

    public StudioOdpsProject getOdpsProject() {
        return odpsProject;
    }

    public void setOdpsProject(StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
    }

    /**
     * Two pairs are equal when their projects are equal and their instance ids are equal. So
     * distinct InstanceEx objects with the same id in the same project match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof ProjectInstance)) {
            return false;
        }

        ProjectInstance other = (ProjectInstance) obj;
        return odpsProject.equals(other.getOdpsProject()) && instanceEx.getId().equals(other.getInstanceEx().getId());
    }
}
