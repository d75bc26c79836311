/*
 * Answers job-graph queries while an instance is still running, using a StudioJobNodeProgress
 * snapshot plus the job list. getValue searches the snapshot's stage progress for the node's
 * entry. Status is always RUNNING and the task is never SQL RT. IO queries return an empty list or
 * map, or null, because no IO figures are held.
 */
package com.aliyun.odps.studio.job.graph.model;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.component.util.StringUtil;
import com.aliyun.odps.studio.job.graph.GraphUtil;
import com.aliyun.odps.studio.job.info.FuxiJob;
import com.aliyun.odps.studio.job.info.IOInfo;
import com.aliyun.odps.studio.job.submit.StudioJobNodeProgress;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RunningJobGraphDataModel implements JobGraphDataModel {

    private StudioJobNodeProgress studioJobNodeProgress;
    private List<FuxiJob> fuxiJobs;
    /**
     * Group 1 takes the leading letters and digits, and group 2 takes the text after the final
     * underscore. For "M1_Stg1_job0", group 1 is "M1" and group 2 is "job0".
     */
    private static final Pattern FUXI_PROGRESS_PARSER = Pattern.compile("^([a-zA-Z0-9]+)\\w*_(\\w+)$");

    public RunningJobGraphDataModel(StudioJobNodeProgress studioJobNodeProgress, List<FuxiJob> fuxiJobs) {
        this.studioJobNodeProgress = studioJobNodeProgress;
        this.fuxiJobs = fuxiJobs;
    }

    @Override
    public Object getValue(String graphId, String taskName) {
        return getStudioJobNodeProgress(graphId, taskName);
    }

    @Override
    public NodeType getType(String graphId, String taskName) {
        return NodeType.TASK_PROGRESS;
    }

    @Override
    public String getStatus() {
        return Instance.Status.RUNNING.toString();
    }

    @Override
    public List<FuxiJob> getFuxiJobs() {
        return this.fuxiJobs;
    }

    @Override
    public List<IOInfo> getIOInfoByTaskName(boolean isInput, String graphId, String potTaskName) {
        return Lists.newArrayList();
    }

    @Override
    public Map<String, IOEntity> getOperationIOEntities(String fuxiJobId, String taskName, boolean isInput) {
        return Maps.newHashMap();
    }

    @Override
    public IOEntity getTaskInputIOEntity(String fuxiJobId, String taskName) {
        return null;
    }

    @Override
    public IOEntity getTaskOutputIOEntity(String fuxiJobId, String taskName) {
        return null;
    }

    @Override
    public boolean isSQLRTTask() {
        return false;
    }

    /**
     * Returns null only when there is no snapshot. A match needs the parsed job id to equal
     * fuxiJobId and the parsed task name to equal taskName or its text before the first "_". With
     * no match, it returns a fresh Progress for taskName.
     */
    private StudioJobNodeProgress.Progress getStudioJobNodeProgress(String fuxiJobId, String taskName) {
        if (studioJobNodeProgress == null) {
            return null;
        }
        for (StudioJobNodeProgress.Progress progress : this.studioJobNodeProgress.getStageProgress().values()) {
            if (progress != null && !StringUtil.isBlank(progress.getFuxiTaskName())) {
                String fuxiProgressName = progress.getFuxiTaskName();
                Matcher matcher = FUXI_PROGRESS_PARSER.matcher(fuxiProgressName);
                if (matcher.find()) {
                    String parsedTaskName = matcher.group(1);
                    String parsedFuxiJobId = matcher.group(2);
                    // Keeps only the text after "job", so "job0" becomes "0" and can be compared
                    // with a numeric job id.
                    if (parsedFuxiJobId.contains("job")) {
                        parsedFuxiJobId = parsedFuxiJobId.substring(parsedFuxiJobId.indexOf("job") + "job".length());
                    }
                    // A non-numeric id is converted through GraphUtil.parseFuxiJobName. The
                    // parameter is reassigned, so later loop iterations see the converted value.
                    if (!StringUtil.isNumeric(fuxiJobId)) {
                        fuxiJobId = GraphUtil.parseFuxiJobName(fuxiJobId);
                    }
                    if (parsedFuxiJobId.equals(fuxiJobId) && (parsedTaskName.equals(taskName) || parsedTaskName.equals(taskName.split("_")[0]))) {
                        return progress;
                    }
                }
            } else {
                // A null entry, or one without a task name, ends the search at once with a fresh
                // Progress, even if a later entry would have matched.
                return new StudioJobNodeProgress.Progress(taskName);
            }
        }

        return new StudioJobNodeProgress.Progress(taskName);
    }


}
