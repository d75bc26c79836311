/*
 * Adapts one local-run task's progress fraction to the stage-progress interface by presenting it
 * as a fixed pool of 100 workers. The status is TERMINATED only when the fraction is exactly 1,
 * and input and output record counts are always zero.
 */
package com.aliyun.odps.studio.job.odps.local;

import com.aliyun.odps.studio.job.odps.StageProgressEx;

public class LocalStageProgress implements StageProgressEx {

    private String name;
    private double progress;
    private String status;
    private int totalWorkers=100;
    private int terminatedWorkers;
    private int runningWorkes;

    /**
     * Worker counts come from truncating 100 × progress. For example, 0.375 gives 37 terminated
     * and 63 running, while 0.999 gives 99 terminated and the status stays RUNNING.
     */
    public LocalStageProgress(String name,double progress){
        this.name=name;
        this.progress=progress;
        this.status=(progress==1)?"TERMINATED":"RUNNING";
        this.terminatedWorkers=(int)(totalWorkers*progress);
        this.runningWorkes=totalWorkers-terminatedWorkers;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getStatusName() {
        return status;
    }

    @Override
    public int getRunningWorkers() {
        return runningWorkes;
    }

    @Override
    public int getTotalWorkers() {
        return totalWorkers;
    }

    @Override
    public long getInputRecords() {
        return 0;
    }

    @Override
    public long getOutputRecords() {
        return 0;
    }

    @Override
    public int getTerminatedWorkers() {
        return terminatedWorkers;
    }
}
