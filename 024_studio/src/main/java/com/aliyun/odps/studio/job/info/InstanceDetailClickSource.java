/*
 * Enum with four values naming where an instance-detail click came from.
 */
package com.aliyun.odps.studio.job.info;

public enum InstanceDetailClickSource {

    JOB_LIST,
    LOG_VIEW,
    RUNNING_INFO,
    SQL_HISTORY
}
