/*
 * A contentless in-memory file that stands for one job-queue editor tab. It carries the ODPS
 * project, the queue info and the controller, so the editor side can reach them. Length, timestamp
 * and contents are all zero or empty, and it always reports itself valid. Equality depends only on
 * the name, which lets the controller find a tab already open for a queue.
 */
package com.aliyun.odps.studio.intellij.job.queue;

import com.aliyun.odps.studio.intellij.component.model.MockVirtualFile;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.queue.JobQueueController;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JobQueueVirtualFile extends MockVirtualFile {

    /**
     * Set by the constructor; the fluent setController can replace it later.
     */
    private JobQueueController controller;
    private StudioOdpsProject odpsProject;
    private InstanceQueueInfo queueInfo;

    public JobQueueController getController() {
        return controller;
    }

    public JobQueueVirtualFile setController(JobQueueController controller) {
        this.controller = controller;
        return this;
    }

    public JobQueueVirtualFile(String name, StudioOdpsProject odpsProject, InstanceQueueInfo queueInfo, JobQueueController controller) {
        super(name);
        this.odpsProject = odpsProject;
        this.queueInfo = queueInfo;
        this.controller = controller;
    }

    @Override
    public long getLength() {
        return 0L;
    }

    @Override
    public VirtualFile[] getChildren() {
        return new VirtualFile[0];
    }

    @NotNull
    @Override
    public byte[] contentsToByteArray() throws IOException {
        return new byte[0];
    }

    @Override
    public long getTimeStamp() {
        return 0;
    }

    @NotNull
    @Override
    public String getPath() {
        // The name, a queue display name, also serves as the path.
        return getName();
    }

    @Override
    public boolean isValid() {
        // Always true; nothing backs the file that could go stale.
        return true;
    }

    public StudioOdpsProject getOdpsProject() {
        return odpsProject;
    }

    public JobQueueVirtualFile setOdpsProject(StudioOdpsProject odpsProject) {
        this.odpsProject = odpsProject;
        return this;
    }

    public String getQuotaId() {
        return queueInfo.getQuotaGroupId();
    }

    public InstanceQueueInfo getQueueInfo() {
        return queueInfo;
    }

    public void setQueueInfo(InstanceQueueInfo queueInfo) {
        this.queueInfo = queueInfo;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        return (obj !=null && obj instanceof JobQueueVirtualFile
                && ((JobQueueVirtualFile)obj).getName().equals(getName())) ;
    }
}
