/*
 * States of a connection test: running, succeeded or failed.
 */
package com.aliyun.odps.mma.constant;

public enum ConnTestStatus {
    DOING,
    DONE,
    FAILED,
}
