/*
 * Runs one pipeline stage by asking WorkerFactory for the worker of the given type and passing it
 * the shared PipelineContext. setup does nothing.
 */
package com.alibaba.proxima2.ce.pipeline.odps.runner;

import com.alibaba.proxima2.ce.common.ErrorCode;
import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.common.ProximaCEException;
import com.alibaba.proxima2.ce.pipeline.PipelineRunner;
import com.alibaba.proxima2.ce.pipeline.PipelineWorker;
import com.alibaba.proxima2.ce.pipeline.WorkerFactory;
import com.alibaba.proxima2.ce.pipeline.WorkerType;

public class OdpsPipelineRunner extends PipelineRunner {
  @Override
  public void setup() {
  }

  @Override
  public void run(PipelineContext context, WorkerType pipelineWorkerType)
      throws ProximaCEException {
    PipelineWorker worker = WorkerFactory.createWorker(pipelineWorkerType);
    // A null from the factory becomes an OBJECT_NOT_FOUND ProximaCEException naming the requested
    // type, so apply is never called on a null worker.
    if (null == worker) {
      throw new ProximaCEException(ErrorCode.OBJECT_NOT_FOUND,
          String.format("OdpsPipelineWorker worker %s is null", pipelineWorkerType));
    }
    worker.apply(context);
  }
}
