/*
 * Extends the detail-package updater with a callback that receives a message tagged with its
 * LogType.
 */
package com.aliyun.odps.studio.job;

import com.aliyun.odps.LogType;

public interface InstanceDebugUpdater extends com.aliyun.odps.studio.job.detail.InstanceDebugUpdater {
    void updateUIData(LogType logType,String message);
}
