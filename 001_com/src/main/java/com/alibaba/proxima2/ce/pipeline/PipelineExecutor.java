/*
 * Runs one pipeline worker at a time through a runner and records how many whole seconds each
 * worker took in the context's worker latency map. A worker is run by calling execute, and since
 * execute returns this, calls can be chained to run several workers in order.
 */
package com.alibaba.proxima2.ce.pipeline;

import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.odps.runner.OdpsPipelineRunner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单 Pipeline 执行器，负责执行一个 pipeline 的各个 worker，并记录各 worker 耗时（秒）。 <br>
 */
public class PipelineExecutor {
    private static final Logger log = LoggerFactory.getLogger(PipelineExecutor.class);

    PipelineContext context;

    PipelineRunner runner;

    /**
     * The runner is always an OdpsPipelineRunner, and setup is called once here before any execute
     * call.
     */
    public PipelineExecutor(PipelineContext context) {
        this.context = context;
        runner = new OdpsPipelineRunner();
        runner.setup();
    }

    public PipelineExecutor execute(WorkerType workerType) throws ProximaCEException {
        long startTime = System.currentTimeMillis();
        log.info("Start to execute {} worker...", workerType);
        runner.run(context, workerType);
        log.info("Finish executing {} worker...", workerType);
        // Integer division drops the remainder, so a run of 2999 ms is recorded as 2. If run
        // throws, this line is never reached and no latency is stored for that worker.
        long latency = (System.currentTimeMillis() - startTime) / 1000;
        context.getWorkerLatencyMap().put(workerType, latency);
        return this;
    }
}
