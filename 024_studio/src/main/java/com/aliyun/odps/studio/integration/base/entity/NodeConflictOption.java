/*
 * Three choices for a node conflict: stop, overwrite or skip.
 */
package com.aliyun.odps.studio.integration.base.entity;

public enum NodeConflictOption {
    STOP,
    OVER_WRITE,
    SKIP
}
