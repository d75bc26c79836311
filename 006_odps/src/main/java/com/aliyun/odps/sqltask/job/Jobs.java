/*
 * Keeps the session's jobs in a concurrent map keyed by access name and updates their finished
 * status from the native connector's map of job id to status string; a job counts as finished once
 * its status is non-null.
 */
package com.aliyun.odps.sqltask.job;

import com.aliyun.odps.sqltask.contract.Context;
import com.aliyun.odps.sqltask.logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Jobs {
    /**
     * ConcurrentHashMap rejects null keys, so a job with a null accessName cannot be added; an
     * equal name replaces the earlier job.
     */
    private Map<String, Job> jobs = new ConcurrentHashMap<>();

    public void addJob(Job job) {
        jobs.put(job.accessName, job);
    }

    public List<Job> getJobCopy() {
        // Returns a snapshot; jobs added later do not appear in it.
        return new ArrayList<>(jobs.values());
    }

    public Job get(String name) {
        return jobs.get(name);
    }

    public boolean isFinished(String name) {
        Job jobInfo = get(name);
        if (jobInfo == null) {
            return false;
        } else {
            return jobInfo.status != null;
        }
    }

    public void refreshJobsStatus(Logger logger){
        Context context = Context.getInstance();

        // Connector keys are job ids and are looked up in the same map as access names.
        Map<String, String> fuxiJobStatus = context.getDependencyFactory().getSqlTaskNativeConnector(context.getTaskPtr()).getFuxiJobStatus();
        // for each fuxiJob, set fuxiJob's job status
        for (Map.Entry<String, String> it : fuxiJobStatus.entrySet()) {
                String statusStr = it.getValue();
                String jobId = it.getKey();

                // An unknown job in a session is skipped; later jobs are still refreshed.
                if (!jobs.containsKey(jobId) && Context.getInstance().getSettingsManager().getSessionId() != null) {
                    logger.logWarning("Could not refresh job " + jobId + " status in session " + Context.getInstance().getSettingsManager().getSessionId());
                    continue;
                }

                // Outside a session an unknown id gives null here and is skipped.
                Job job = get(jobId);
                if (job == null) {
                    continue;
                }

                // Only these three exact, case-sensitive strings change a job; any other status
                // leaves it unfinished.
                if(statusStr.equals("Success")) {
                    job.setFinishedStatus(Status.TERMINATED);
                }
                if(statusStr.equals("Failed")) {
                    job.setFinishedStatus(Status.FAILED);
                }
                if(statusStr.equals("Cancelled")) {
                    job.setFinishedStatus(Status.CANCELLED);
                }
        }
    }

    // submitting is not supported here; always returns null
    JobSubmitResponse submit(JobSubmitRequest request){
        return null;
    }
}
