/*
 * Adapts one SDK stage-progress record to StageProgressEx, passing each worker count and record
 * count through unchanged.
 */
package com.aliyun.odps.studio.job.odps.server;

import com.aliyun.odps.Instance;
import com.aliyun.odps.studio.job.odps.StageProgressEx;

public class SdkStageProgress implements StageProgressEx {
    private Instance.StageProgress progress;

    public SdkStageProgress(Instance.StageProgress stageProgress) {
        this.progress = stageProgress;
    }

    @Override
    public String getName() {
        return progress.getName();
    }

    @Override
    public String getStatusName() {
        // Uses name(), which gives the enum constant's identifier, not its toString. No null check
        // is made on the status.
        return progress.getStatus().name();
    }

    @Override
    public int getRunningWorkers() {
        return progress.getRunningWorkers();
    }

    @Override
    public int getTotalWorkers() {
        return progress.getTotalWorkers();
    }

    @Override
    public long getInputRecords() {
        // Record counts stay long, matching the SDK, while worker counts are int.
        return progress.getInputRecords();
    }

    @Override
    public long getOutputRecords() {
        return progress.getOutputRecords();
    }

    @Override
    public int getTerminatedWorkers() {
        return progress.getTerminatedWorkers();
    }
}
