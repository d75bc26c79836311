/*
 * Maps each WorkerType to a new instance of the worker class that does that step. Each call builds
 * a fresh object, so callers never share worker state. The result is used through the
 * PipelineWorker interface, whose apply method reads and writes the PipelineContext.
 */
package com.alibaba.proxima2.ce.pipeline;

import com.alibaba.proxima2.ce.pipeline.odps.worker.BuildJobWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.CategoryFinishWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.CategoryPrepareWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.CleanupWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.KmeansGraphJobWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.RecallWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.SeekJobWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.SegmentationJobWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.SmallCategoryBuildSeekWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.TmpResultJoinJobWorker;
import com.alibaba.proxima2.ce.pipeline.odps.worker.TmpTableJobWorker;

public class WorkerFactory {
    /**
     * Every WorkerType constant declared today has a case here, so the null from default is
     * reached only by a constant that has no case. Passing a null type makes the switch itself
     * throw NullPointerException.
     */
    public static PipelineWorker createWorker(WorkerType type) {
        switch (type) {
            case SegmentationWorker:
                return new SegmentationJobWorker();
            case TmpTableWorker:
                return new TmpTableJobWorker();
            case SeekJobWorker:
                return new SeekJobWorker();
            case BuildJobWorker:
                return new BuildJobWorker();
            case KmeansGraphWorker:
                return new KmeansGraphJobWorker();
            case TmpResultJoinWorker:
                return new TmpResultJoinJobWorker();
            case SmallCategoryBuildSeek:
                return new SmallCategoryBuildSeekWorker();
            case CategoryPrepareWorker:
                return new CategoryPrepareWorker();
            case CategoryFinishWorker:
                return new CategoryFinishWorker();
            case CleanUpWorker:
                return new CleanupWorker();
            case RecallWorker:
                return new RecallWorker();
            default:
                return null;
        }
    }
}
