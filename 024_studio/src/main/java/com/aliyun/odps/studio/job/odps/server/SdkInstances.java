/*
 * Creates and looks up instances through the Instances collection of one Odps client. Each result
 * is returned as an SdkInstance with no preset logview URL, and OdpsException is converted to
 * StudioOdpsException.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.Instances;
import com.aliyun.odps.Job;
import com.aliyun.odps.Odps;
import com.aliyun.odps.OdpsException;
import com.aliyun.odps.Task;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.InstancesEx;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

import java.util.Iterator;

public class SdkInstances implements InstancesEx {
    private Odps odps;
    /**
     * Obtained once from odps.instances() in the constructor and shared by every create and get
     * call.
     */
    private Instances instances;

    public SdkInstances(Odps odps) {
        this.odps = odps;
        instances = odps.instances();
    }

    @Override
    public InstanceEx create(String projectName, Task task, Integer priority, String runningCluster, String jobName) throws StudioOdpsException {
        Instance instance = null;
        try {
            instance = instances.create(projectName, task, priority, runningCluster, jobName);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
        return new SdkInstance(instance);
    }

    @Override
    public InstanceEx get(String instId) throws StudioOdpsException {
        // A null instance is turned into a StudioOdpsException whose message names the id.
        Instance instance = instances.get(instId);
        if (instance == null)
            throw new StudioOdpsException("Instance " + instId + " is not existed.");
        return new SdkInstance(instance);
    }

    @Override
    public InstanceEx create(Job job) throws StudioOdpsException {
        Instance instance = null;
        try {
            instance = instances.create(job);
        } catch (OdpsException e) {
            throw new StudioOdpsException(e);
        }
        return new SdkInstance(instance);
    }

    @Override
    public Iterator<InstanceEx> iterator() {
        return null;
    }
}
