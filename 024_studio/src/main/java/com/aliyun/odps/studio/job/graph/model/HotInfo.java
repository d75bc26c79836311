/*
 * Holds a current value, a total value and a progress ratio, created through the nested builder,
 * which derives progress. With a non-zero total, progress is current divided by total. With a zero
 * total, progress becomes 1 only if the current time has reached the end time and the status is
 * one of four finished states; otherwise it stays 0. Fields default to zero, so a bare HotInfo
 * reads 0 progress.
 */
package com.aliyun.odps.studio.job.graph.model;

public class HotInfo {
    private Double progress = 0d;
    private Long currentValue = 0L;
    private Long totalValue = 0L;

    public static class HotInfoBuilder {
        private Double progress = 0d;
        private Long currentValue = 0L;
        private Long totalValue = 0L;
        /**
         * Has no default; build treats a null end time as 0. When the total is zero, currentTimeMs
         * must be set before build, because the comparison unboxes it.
         */
        private Long fuxiTaskEndTimeMs;
        private Long currentTimeMs;
        private String fuxiTaskStatus;

        public HotInfoBuilder currentVaule(Long currentValue) {
            this.currentValue = currentValue;
            return this;
        }

        public HotInfoBuilder totalValue(Long totalValue) {
            this.totalValue = totalValue;
            return this;
        }

        public HotInfoBuilder fuxiTaskEndTimeMs(Long fuxiTaskEndTimeMs) {
            this.fuxiTaskEndTimeMs = fuxiTaskEndTimeMs;
            return this;
        }

        public HotInfoBuilder currentTimeMs(Long currentTimeMs) {
            this.currentTimeMs = currentTimeMs;
            return this;
        }

        public HotInfoBuilder fuxiTaskStatus(String fuxiTaskStatus) {
            this.fuxiTaskStatus = fuxiTaskStatus;
            return this;
        }

        public HotInfo build() {
            this.fuxiTaskEndTimeMs = this.fuxiTaskEndTimeMs == null ? 0L : this.fuxiTaskEndTimeMs;
            // Example: a total of 0 with status "success" (case is ignored) and current time 10
            // against end time 5 gives 1.0. The same input with status RUNNING stays 0.
            if (totalValue == 0) {
                if (currentTimeMs >= this.fuxiTaskEndTimeMs) {
                    if ("TERMINATED".equalsIgnoreCase(this.fuxiTaskStatus)
                            || "FAILED".equalsIgnoreCase(this.fuxiTaskStatus)
                            || "SUCCESS".equalsIgnoreCase(this.fuxiTaskStatus)
                            || "DEAD".equalsIgnoreCase(this.fuxiTaskStatus)) {
                        progress = 1d;
                    }
                }
            } else {
                // Both values are cast to double so the ratio is not cut to 0 by integer division;
                // 30 of 120 gives 0.25. A current above the total gives more than 1.
                progress = ((double) currentValue / (double) totalValue);
            }
            HotInfo hotInfo = new HotInfo();
            hotInfo.setCurrentValue(this.currentValue);
            hotInfo.setTotalValue(this.totalValue);
            hotInfo.setProgress(this.progress);
            return hotInfo;
        }
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public Long getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Long currentValue) {
        this.currentValue = currentValue;
    }

    public Long getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(Long totalValue) {
        this.totalValue = totalValue;
    }
}
