/*
 * Tracks worker progress for each stage of a running instance and renders it as a single status
 * line. StudioJobNode passes each poll's stage list to update, which creates a Progress for each
 * new stage name and keeps first-seen order in a list next to the map. The message is rebuilt only
 * when a reading changed, and setComplete forces every stage to finished at the end. Counters only
 * grow: a field is replaced only when the new reading is larger.
 */
package com.aliyun.odps.studio.job.submit;

import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.odps.StageProgressEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StudioJobNodeProgress {

    private Map<String, Progress> stageProgress = new HashMap<>();
    private List<String> stageNames = new ArrayList<>();
    private String latestProgressMsg;
    private boolean addNewProgress = false;

    /**
     * Returns true if any stage is new or any of its counters rose. addNewProgress is reassigned
     * for each stage, so it reflects only the stage being handled.
     */
    public boolean update(List<StageProgressEx> progresses) {
        boolean isUpdated = false;
        for (StageProgressEx progress : progresses) {
            Progress last = stageProgress.get(progress.getName());
            if (last == null) {
                last = new Progress(progress.getName());
                // The map has no order, so this list keeps first-seen order for the message.
                stageNames.add(progress.getName());
                stageProgress.put(progress.getName(), last);
                addNewProgress = true;
            } else {
                addNewProgress = false;
            }
            boolean progressUpdate = last.update(progress) || addNewProgress;
            isUpdated = isUpdated || progressUpdate;
        }
        if (isUpdated) {
            buildProgressMessage();
        }
        return isUpdated;
    }

    public Map<String, Progress> getStageProgress() {
        return this.stageProgress;
    }

    public String getLatestProgressMsg() {
        return latestProgressMsg;
    }

    /**
     * Sets running to 0 and terminated to total, so each stage reads 100%. With no stages, the
     * message holds only a timestamp.
     */
    public void setComplete() {
        for (Progress progress : stageProgress.values()) {
            progress.setRunningWorkers(0);
            progress.setTerminatedWorkers(progress.getTotalWorkers());
        }
        buildProgressMessage();
    }

    /**
     * Each stage renders as "name:running/terminated/total[pct%] "; 2 running, 6 terminated and 10
     * total give "M1:2/6/10[60%] ". The percentage is truncated by the int cast, so 0.666 shows
     * 66.
     */
    private void buildProgressMessage() {
        StringBuilder curMsg = new StringBuilder();
        curMsg.append(StringUtil.getCurrentTime()).append(' ');
        for (String stageName : stageNames) {
            curMsg.append(stageName);
            curMsg.append(":");
            Progress progress = stageProgress.get(stageName);
            curMsg.append(progress.getRunningWorkers());
            curMsg.append("/");
            curMsg.append(progress.getTerminatedWorkers());
            curMsg.append("/");
            curMsg.append(progress.getTotalWorkers());
            curMsg.append("[");
            curMsg.append((int) (progress.getProgress() * 100)).append("%");
            curMsg.append("] ");
        }
        latestProgressMsg = curMsg.toString();
    }

    /**
     * Counters for one stage; the row counts stay -1 until the first update.
     */
    public static class Progress {

        private String fuxiTaskName = "";
        private String fuxiTaskStatus = "NOTSTART";
        private long inputRows = -1;
        private long outputRows = -1;
        private int totalWorkers = 0;
        private int terminatedWorkers = 0;
        private int runningWorkers = 0;
        private double finishPercentage = 0;

        private Set<String> userLanguages;

        public Progress(String fuxiTaskName) {
            this.fuxiTaskName = fuxiTaskName;
        }

        public Progress() {}

        public long getInputRows() {
            return inputRows;
        }

        public void setInputRows(long inputRows) {
            this.inputRows = inputRows;
        }

        public long getOutputRows() {
            return outputRows;
        }

        public void setOutputRows(long outputRows) {
            this.outputRows = outputRows;
        }

        public int getTotalWorkers() {
            return totalWorkers;
        }

        public void setTotalWorkers(int totalWorker) {
            this.totalWorkers = totalWorker;
        }

        public int getTerminatedWorkers() {
            return terminatedWorkers;
        }

        public void setTerminatedWorkers(int terminatedWorkers) {
            this.terminatedWorkers = terminatedWorkers;
        }

        public int getRunningWorkers() {
            return runningWorkers;
        }

        public void setRunningWorkers(int runningWorkers) {
            this.runningWorkers = runningWorkers;
        }

        /**
         * The name and status are always overwritten but do not count as an update. Running
         * workers change only together with a rise in terminated workers, so a change in the
         * running count alone is not recorded.
         */
        public boolean update(StageProgressEx progress) {
            fuxiTaskName = progress.getName();
            fuxiTaskStatus = progress.getStatusName();
            boolean updated = false;
            if (inputRows < progress.getInputRecords()) {
                inputRows = progress.getInputRecords();
                updated = true;
            }
            if (outputRows < progress.getOutputRecords()) {
                outputRows = progress.getOutputRecords();
                updated = true;
            }
            if (totalWorkers < progress.getTotalWorkers()) {
                totalWorkers = progress.getTotalWorkers();
                updated = true;
            }
            if (terminatedWorkers < progress.getTerminatedWorkers()) {
                runningWorkers = progress.getRunningWorkers();
                terminatedWorkers = progress.getTerminatedWorkers();
                updated = true;
            }

            // Keeps the highest ratio seen, so a smaller later reading is ignored.
            if (finishPercentage < getProgress()) {
                finishPercentage = getProgress();
                updated = true;
            }

            return updated;
        }

        /**
         * Returns 0 when the total is 0 or when running plus terminated exceeds the total;
         * otherwise terminated divided by total, so 3 of 4 gives 0.75.
         */
        public double getProgress() {
            if (0 == totalWorkers
                    || totalWorkers < (runningWorkers + terminatedWorkers)) {
                return 0.0d;
            }
            return (terminatedWorkers + 0.0d) / totalWorkers;
        }

        public double getFinishPercentage() {
            return finishPercentage;
        }

        public String getFuxiTaskName() {
            return fuxiTaskName;
        }

        public String getFuxiTaskStatus() {
            return fuxiTaskStatus;
        }

        public Set<String> getUserLanguages() {
            return userLanguages;
        }

        public void setUserLanguages(Set<String> userLanguages) {
            this.userLanguages = userLanguages;
        }

    }
}
