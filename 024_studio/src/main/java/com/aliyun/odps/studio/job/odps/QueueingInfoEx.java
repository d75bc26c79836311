/*
 * Queueing state of an instance: a status string plus properties read by key as a requested type.
 */
package com.aliyun.odps.studio.job.odps;

public interface QueueingInfoEx {
    public String getStatus();

    public <T> T getProperty(String key, Class<T> valueType);
}
