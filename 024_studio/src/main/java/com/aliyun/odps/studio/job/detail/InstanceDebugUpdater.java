/*
 * Declares one callback that receives a log type and its text content.
 */
package com.aliyun.odps.studio.job.detail;

import com.aliyun.odps.LogType;

public interface InstanceDebugUpdater {

    void updateUIData(LogType logType, String LogContent);
}
