/*
 * Holds two counters for one transfer, the succeeded and failed row counts, both starting at zero
 * and set through plain setters.
 */
package com.aliyun.odps.studio.project.transfer;

public class DataTransferResult {
    private long successNumber = 0L;
    private long failedNumber = 0L;

    public long getFailedNumber() {
        return failedNumber;
    }

    public void setFailedNumber(long failedNumber) {
        this.failedNumber = failedNumber;
    }

    public long getSuccessNumber() {
        return successNumber;
    }

    public void setSuccessNumber(long successNumber) {
        this.successNumber = successNumber;
    }
}
