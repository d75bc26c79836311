/*
 * Carries an error together with the instance and project it concerns, in public fields filled by
 * the constructor; OpenJobDetailListener callbacks receive it.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.project.odps.StudioOdpsProject;

public class JobDetailEvent {

    public Throwable error;
    public InstanceEx instance;
    public StudioOdpsProject odpsProject;

    public JobDetailEvent(Throwable e, InstanceEx instance, StudioOdpsProject odpsProject) {
        this.error = e;
        this.instance = instance;
        this.odpsProject = odpsProject;
    }
}
