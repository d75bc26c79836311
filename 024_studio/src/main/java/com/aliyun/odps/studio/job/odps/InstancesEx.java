/*
 * Collection of instances that can be iterated, looked up by id, or extended by submitting a new
 * one, either from a Task with name, priority, project and jar, or from a Job.
 */
package com.aliyun.odps.studio.job.odps;

import com.aliyun.odps.Job;
import com.aliyun.odps.Task;
import com.aliyun.odps.studio.job.odps.exception.StudioOdpsException;

public interface InstancesEx extends Iterable<InstanceEx> {
    /**
     * 提交一个Instance
     */
    InstanceEx create(String name, Task task, Integer priority, String currentProject, String mrcJar)
            throws StudioOdpsException;

    /**
     * 获取一个Instance
     */
    InstanceEx get(String id) throws StudioOdpsException;

    InstanceEx create(Job mrcJob) throws StudioOdpsException;
}
