/*
 * Summarizes how far a stage's instances have progressed and lays that out as progress-bar
 * segments. A ProgressInfoBuilder collects the running, succeeded, failed, interrupted and total
 * counts. build then derives the finished fraction and a ProgressDataModel from those counts and
 * the per-key failed and interrupted maps. It copies everything into a new ProgressInfo. All
 * counts must be set before build, because build reads them at that moment and the builder offers
 * no way to set progress or the data model directly.
 */
package com.aliyun.odps.studio.job.graph.model;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class ProgressInfo {

    private Double progress = 0d;

    private Long runningInstanceNum = 0L;

    private Long successInstanceNum = 0L;

    private Long failedInstanceNum = 0L;

    private Long interruptedInstanceNum = 0L;

    private Integer totalInstanceNum = 0;

    private ProgressDataModel progressDataModel;

    /**
     * Builder with count setters that default to 0; progress and progressDataModel are filled in
     * only by build.
     */
    public static class ProgressInfoBuilder {
        private double progress = 0d;

        private long runningInstanceNum = 0L;

        private long successInstanceNum = 0L;

        private long failedInstanceNum = 0L;

        private long interruptedInstanceNum = 0L;

        private int totalInstanceNum = 0;

        private ProgressDataModel progressDataModel;

        public ProgressInfoBuilder runningInstanceNum(long runningInstanceNum) {
            this.runningInstanceNum = runningInstanceNum;
            return this;
        }

        public ProgressInfoBuilder successInstanceNum(long successInstanceNum) {
            this.successInstanceNum = successInstanceNum;
            return this;
        }

        public ProgressInfoBuilder failedInstanceNum(long failedInstanceNum) {
            this.failedInstanceNum = failedInstanceNum;
            return this;
        }

        public ProgressInfoBuilder interruptedInstanceNum(long interruptedInstanceNum) {
            this.interruptedInstanceNum = interruptedInstanceNum;
            return this;
        }

        public ProgressInfoBuilder totalInstanceNum(int totalInstanceNum) {
            this.totalInstanceNum = totalInstanceNum;
            return this;
        }

        /**
         * Both maps must be non-null because genProgressDataModel iterates over them. Example:
         * total 10, success 4, failed 1, interrupted 1 gives progress 6/10 = 0.6. A total of 0
         * short-circuits to 0 for progress.
         */
        public ProgressInfo build(Map<String, Long> interruptedMap, Map<String, Long> failedMap) {
            this.progress = totalInstanceNum == 0 ? 0d : (double) (this.successInstanceNum + this.failedInstanceNum + this.interruptedInstanceNum) / this.totalInstanceNum;
            this.genProgressDataModel(interruptedMap, failedMap);
            return new ProgressInfo(this);
        }


        /**
         * Builds cumulative segments that all start at "0". The success cell spans the finished
         * share and the running cell spans the finished plus running share. With 4/1/1 finished, 2
         * running and total 10, that gives 0.6 and 0.8. Failed and interrupted cells instead take
         * their map key as startPos and value/total as length, so {"x": 1} becomes one cell of
         * 0.1.
         */
        private void genProgressDataModel(Map<String, Long> interruptedMap, Map<String, Long> failedMap) {
            this.progressDataModel = new ProgressDataModel();
            List<ProgressCell> successCellList = Lists.newArrayList();
            // The success cell is added only when at least one instance succeeded. Its length
            // still includes failed and interrupted instances.
            if (this.successInstanceNum != 0) {
                ProgressCell progressCell = new ProgressCell("0", (double) (this.successInstanceNum + this.interruptedInstanceNum + this.failedInstanceNum) / this.totalInstanceNum);
                successCellList.add(progressCell);
            }
            this.progressDataModel.setSuccessInstances(successCellList);

            List<ProgressCell> runCellList = Lists.newArrayList();
            // No running cell is added when nothing is running, which leaves that list empty
            // rather than null.
            if (this.runningInstanceNum != 0) {
                ProgressCell progressCell = new ProgressCell("0", (double) (this.successInstanceNum + this.interruptedInstanceNum + this.failedInstanceNum + this.runningInstanceNum) / this.totalInstanceNum);
                runCellList.add(progressCell);
            }
            this.progressDataModel.setRunningInstances(runCellList);

            List<ProgressCell> failedCellList = Lists.newArrayList();
            for (Map.Entry<String, Long> entry : failedMap.entrySet()) {
                ProgressCell progressCell = new ProgressCell(entry.getKey(), (double) entry.getValue() / this.totalInstanceNum);
                failedCellList.add(progressCell);
            }
            this.progressDataModel.setFailedInstances(failedCellList);

            List<ProgressCell> interruptedCellList = Lists.newArrayList();
            for (Map.Entry<String, Long> entry : interruptedMap.entrySet()) {
                ProgressCell progressCell = new ProgressCell(entry.getKey(), (double) entry.getValue() / this.totalInstanceNum);
                interruptedCellList.add(progressCell);
            }
            this.progressDataModel.setInterruptedInstances(interruptedCellList);
        }
    }

    /**
     * Copies the builder's current fields as they are. A builder passed here without going through
     * build leaves progress at 0 and progressDataModel null.
     */
    public ProgressInfo(ProgressInfoBuilder builder) {
        this.progress = builder.progress;
        this.runningInstanceNum = builder.runningInstanceNum;
        this.successInstanceNum = builder.successInstanceNum;
        this.failedInstanceNum = builder.failedInstanceNum;
        this.interruptedInstanceNum = builder.interruptedInstanceNum;
        this.totalInstanceNum = builder.totalInstanceNum;
        this.progressDataModel = builder.progressDataModel;
    }

    public Double getProgress() {
        return progress;
    }

    public void setProgress(Double progress) {
        this.progress = progress;
    }

    public Long getRunningInstanceNum() {
        return runningInstanceNum;
    }

    public void setRunningInstanceNum(Long runningInstanceNum) {
        this.runningInstanceNum = runningInstanceNum;
    }

    public Long getSuccessInstanceNum() {
        return successInstanceNum;
    }

    public void setSuccessInstanceNum(Long successInstanceNum) {
        this.successInstanceNum = successInstanceNum;
    }

    public Long getFailedInstanceNum() {
        return failedInstanceNum;
    }

    public void setFailedInstanceNum(Long failedInstanceNum) {
        this.failedInstanceNum = failedInstanceNum;
    }

    public Long getInterruptedInstanceNum() {
        return interruptedInstanceNum;
    }

    public void setInterruptedInstanceNum(Long interruptedInstanceNum) {
        this.interruptedInstanceNum = interruptedInstanceNum;
    }

    public Integer getTotalInstanceNum() {
        return totalInstanceNum;
    }

    public void setTotalInstanceNum(Integer totalInstanceNum) {
        this.totalInstanceNum = totalInstanceNum;
    }

    public ProgressDataModel getProgressDataModel() {
        return progressDataModel;
    }

    public void setProgressDataModel(ProgressDataModel progressDataModel) {
        this.progressDataModel = progressDataModel;
    }

    /**
     * One list of cells per instance state. build sets all four lists, each possibly empty.
     */
    public  static class ProgressDataModel {
        private List<ProgressCell> runningInstances;
        private List<ProgressCell> successInstances;
        private List<ProgressCell> failedInstances;
        private List<ProgressCell> interruptedInstances;

        public List<ProgressCell> getRunningInstances() {
            return runningInstances;
        }

        public void setRunningInstances(List<ProgressCell> runningInstances) {
            this.runningInstances = runningInstances;
        }

        public List<ProgressCell> getSuccessInstances() {
            return successInstances;
        }

        public void setSuccessInstances(List<ProgressCell> successInstances) {
            this.successInstances = successInstances;
        }

        public List<ProgressCell> getFailedInstances() {
            return failedInstances;
        }

        public void setFailedInstances(List<ProgressCell> failedInstances) {
            this.failedInstances = failedInstances;
        }

        public List<ProgressCell> getInterruptedInstances() {
            return interruptedInstances;
        }

        public void setInterruptedInstances(List<ProgressCell> interruptedInstances) {
            this.interruptedInstances = interruptedInstances;
        }
    }

    /**
     * One bar segment. percentage is a ratio of the total, for example 0.6, not 60. The builder
     * never sets color, so it is null unless setColor is called.
     */
    public static class ProgressCell {
        private String startPos;
        private Double percentage;
        private String color;

        public ProgressCell(String startPos, Double percentage) {
            this.startPos = startPos;
            this.percentage = percentage;
        }

        public String getStartPos() {
            return startPos;
        }

        public void setStartPos(String startPos) {
            this.startPos = startPos;
        }

        public Double getPercentage() {
            return percentage;
        }

        public void setPercentage(Double percentage) {
            this.percentage = percentage;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }
    }

}
