/*
 * Collects an instance's basic data for display and hands it, with the instance, to
 * InstanceDetailManager.updateBasicData. The data covers task type and status, queue position and
 * priority, cluster and quota group, end time and latency. getBasicData is static, so the same
 * record can be built without scheduling a task. For a FileSystemInstance the task looks up the
 * instance's editor in the manager's instanceViewMap by id, then stops its own schedule by task
 * name after running.
 */
package com.aliyun.odps.studio.intellij.job.manager;

import com.aliyun.odps.studio.component.manager.StudioManager;
import com.aliyun.odps.studio.component.util.TimeUtil;
import com.aliyun.odps.studio.intellij.job.InstanceDetailEditor;
import com.aliyun.odps.studio.job.ScheduleTask;
import com.aliyun.odps.studio.job.info.InstanceQueueInfo;
import com.aliyun.odps.studio.job.info.InstanceBasicData;
import com.aliyun.odps.studio.job.odps.InstanceEx;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;
import com.aliyun.odps.studio.job.odps.TaskStatusEx;
import com.aliyun.odps.studio.job.odps.server.FileSystemInstance;

import java.util.Date;
import java.util.Map;

public class InstanceBasicTask extends ScheduleTask {

    private InstanceDetailManager manager;
    private InstanceEx instance;

    public InstanceBasicTask(String taskName,
                             InstanceDetailManager manager, InstanceEx instance) {
        super(taskName);
        this.instance = instance;
        this.manager = manager;
    }

    public void doProcess() {
        manager.updateBasicData(getBasicData(instance), instance);
        if (instance instanceof FileSystemInstance) {
            InstanceDetailEditor editor = manager.instanceViewMap.get(instance.getId());
            StudioManager.getInstance().getInstanceDataUpdater().stopScheduleTaskByName(editor, getTaskName());
        }
    }

    public static InstanceBasicData getBasicData(InstanceEx instance) {
        InstanceBasicData data = new InstanceBasicData();
        try {
            Map<String, ?> taskStatus = instance.getTaskStatus();
            // Only the first entry of the task status map is used; on an empty map next() throws,
            // and the catch skips all queue data.
            TaskStatusEx taskStatusEx = (TaskStatusEx) taskStatus.values().iterator().next();
            if (null != taskStatusEx) {
                data.setTaskType(taskStatusEx.getType());
                data.setStatus(taskStatusEx.getStatus().toString());
            }
            QueueingInfoEx queueInfo = instance.getQueueingInfo();
            InstanceQueueInfo cellValue = new InstanceQueueInfo();

            // Queue position and priority are read only while the status is WAITING or RUNNING, in
            // any letter case; a null status throws here, and the catch keeps what was set so far.
            if (data.getStatus().equalsIgnoreCase("WAITING") ||
                    data.getStatus().equalsIgnoreCase("RUNNING")) {
                Long position = (Long) queueInfo.getProperty("waitPos", Long.class);
                // Absent or out-of-range values become null: a waitPos of 100000 or -1 is stored
                // as null, while 42 is kept as 42.
                cellValue.setQueuePosition((position == null || position >= 100000L ||
                        position < 0L) ? null : position);
                Long priority = (Long) queueInfo.getProperty("priority", Long.class);
                cellValue.setPriority((priority == null || priority >= 100000L ||
                        priority < 0L) ? null : priority);
            } else {
                cellValue.setQueuePosition(null);
                cellValue.setPriority(null);
            }

            cellValue.setInstId(instance.getId());
            cellValue.setClusterId((String) queueInfo.getProperty("clusterName", String.class));
            cellValue.setQuotaGroupId((String) queueInfo.getProperty("quotaGroup", String.class));
            String status = queueInfo.getStatus();
            if (null != status) {
                cellValue.setStatus(status.toString());
            }
            data.setClusterName(cellValue.getClusterId());
            data.setQueueInfo(cellValue);
        } catch (Exception err) {
            // task status and queue info are optional; keep whatever was collected
        }

        Date start = instance.getStartTime();
        Date end = instance.getEndTime();
        // The formatted end time is used only for a terminated instance with a positive end
        // timestamp; otherwise latency runs up to now and the end column shows an underscore.
        if ("Terminated".equalsIgnoreCase(instance.getStatus()) && end != null && !(end.getTime() <= 0)) {
            data.setEndTime(TimeUtil.date2formattedDate(end));
        } else {
            end = new Date();
            data.setEndTime("_");
        }
        // Whole seconds, truncated: a 90900 ms gap gives 90. The start time is read outside the
        // try, so it must be non-null.
        long latency = end.getTime() - start.getTime();
        data.setLatency(latency / 1000);

        return data;
    }
}
