/*
 * Tallies the outcomes of a batch sync: threads bump the success, failure, cancel and skip
 * counters and queue error texts, and toString prints one summary line.
 */
package com.aliyun.odps.studio.integration.base.entity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class DataWorksSyncSummary {

    /**
     * Atomic counters let concurrent workers increment without locking; they start at zero and
     * never decrease.
     */
    private AtomicLong successNum = new AtomicLong(0);
    private AtomicLong failedNum = new AtomicLong(0);
    private AtomicLong canceledNum = new AtomicLong(0);
    private AtomicLong skippedNum = new AtomicLong(0);
    private long totalNum;

    /**
     * Unbounded queue. getErrorMessage hands out this same queue, so draining it removes the
     * messages here too.
     */
    private LinkedBlockingQueue<String> errorMessage = new LinkedBlockingQueue<>();

    public void increaseSuccessNum() {
        this.successNum.incrementAndGet();
    }

    public void increaseFailedNum() {
        this.failedNum.incrementAndGet();
    }

    public void increaseCanceledNum() {
        this.canceledNum.incrementAndGet();
    }

    public void increaseSkippedNum() {
        this.skippedNum.incrementAndGet();
    }

    public void setTotalNum(long totalNum) {
        this.totalNum = totalNum;
    }

    public void addErrorMessage(String message) {
        errorMessage.add(message);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example, 3 successes, 1 failure, 2 skips and a total of 6 print as 'success: 3,
        // fail: 1, cancel: 0, skip: 2, total: 6'. The total is whatever was set, not a sum of the
        // counters.
        sb.append("success: ").append(successNum).append(", ").append("fail: ").append(failedNum).append(", ")
          .append("cancel: ").append(canceledNum).append(", ").append("skip: ").append(skippedNum).append(", ")
          .append("total: ").append(totalNum);
        return sb.toString();
    }

    public long getFailedNum() {
        return failedNum.get();
    }

    public LinkedBlockingQueue<String> getErrorMessage() {
        return errorMessage;
    }

    public long getSuccessNum(){
        return successNum.get();
    }
}
