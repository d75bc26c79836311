/*
 * Metadata task states: scan running, done or failed, then upload outcome.
 */
package com.aliyun.odps.mma.constant;

public enum MetaTaskStatus {
    SCAN_DOING,
    SCAN_DONE,
    SCAN_FAILED,
    UPLOAD_DONE,
    UPLOAD_FAILED,
}
