/*
 * Adapts the SDK's instance queueing info to QueueingInfoEx, passing property lookups through
 * directly.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.job.odps.QueueingInfoEx;

public class SdkQueueingInfo implements QueueingInfoEx {
    private Instance.InstanceQueueingInfo queueingInfo;

    public SdkQueueingInfo(Instance.InstanceQueueingInfo queueingInfo) {
        this.queueingInfo = queueingInfo;
    }

    @Override
    public <T> T getProperty(String key, Class<T> clz) {
        return queueingInfo.getProperty(key, clz);
    }

    @Override
    public String getStatus() {
        // Returns the status enum's toString, or null when the SDK reports no status, so callers
        // must handle null.
        Instance.InstanceQueueingInfo.Status status = queueingInfo.getStatus();
        if (status != null) {
            return status.toString();
        } else {
            return null;
        }
    }
}
