/*
 * Wraps a generated data job as compiler output named "data_task" and writes it out as the job's
 * serialized bytes.
 */
package com.aliyun.odps.compiler;

import com.aliyun.odps.compiler.compiler.CodeOutput;

import java.io.IOException;
import java.io.OutputStream;

public class DataJobCodeOutput implements CodeOutput {
  DataJob job;

  DataJobCodeOutput(DataJob job) {
    this.job = job;
  }

  @Override
  public String getName() {
    return "data_task";
  }

  @Override
  public DataJob getCode() {
    return job;
  }

  @Override
  public void writeTo(OutputStream out) throws IOException {
    out.write(job.toByteArray());
  }
}
