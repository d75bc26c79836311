/* Stand-in for the service's interactive graph runtime: per worker, creates the query's GraphUDF and calls its setup. */
package com.aliyun.odps.graph.udf;

import com.aliyun.odps.graph.LocalInteractiveGraphs;
import com.aliyun.odps.graph.WorkerComputer;
import com.aliyun.odps.graph.WorkerContext;

import java.io.IOException;

public class UDFWorkerComputer extends WorkerComputer<UDFWorkerValue> {

  @Override
  public void setup(WorkerContext context, UDFWorkerValue workerValue) throws IOException {
    workerValue.udf = UDFRuntime.create(UDFRuntime.udfClass(context.getConfiguration(),
        LocalInteractiveGraphs.COMPUTE_UDF));
    workerValue.context = new UDFContextImpl(context, workerValue);
    workerValue.udf.setup(workerValue.context);
  }
}
