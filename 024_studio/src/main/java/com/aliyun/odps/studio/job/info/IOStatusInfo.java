package com.aliyun.odps.studio.job.info;

import java.util.Map;

/**
 * Minimum, maximum, average and total of one counter over the instances of a task, with the figure of each.
 */
public class IOStatusInfo {
    private Long max;
    private Long min;
    /**
     * avg is a whole number, so a fractional mean cannot be stored as such.
     */
    private Long avg;
    private Long total;
    /**
     * One figure per instance, held as Number so integer and fractional values both fit; convert
     * before comparing with the Long totals.
     */
    private Map<String,Number> details;

    public Long getMax() {
        return max;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public Long getMin() {
        return min;
    }

    public void setMin(Long min) {
        this.min = min;
    }

    public Long getAvg() {
        return avg;
    }

    public void setAvg(Long avg) {
        this.avg = avg;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public Map<String,Number> getDetails() {
        return details;
    }

    public void setDetails(Map<String,Number> details) {
        this.details = details;
    }
}
