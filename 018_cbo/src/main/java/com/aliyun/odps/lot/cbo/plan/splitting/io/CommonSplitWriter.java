/*
 * Fans each split out to every SplitOutput, resetting all of them first and passing one
 * OutputContext shared across outputs and calls. If nothing was written, close writes
 * InputSplit.DUMMY so the outputs get at least one split, then closes each output.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CommonSplitWriter implements SplitWriter {
  private static final Log LOG = LogFactory.getLog(CommonSplitWriter.class);

  /**
   * Kept for the writer's whole life, so the split data offset accumulates across writes.
   */
  protected OutputContext context = new OutputContext();
  protected Collection<SplitOutput> outputs;
  private volatile boolean hasInputSplit = false;

  public CommonSplitWriter(Collection<SplitOutput> outputs) {
    this.outputs = outputs;
  }

  @Override
  public void close() throws IOException {
    if (!hasInputSplit) {
      this.write(InputSplit.DUMMY);
    }
    for (SplitOutput output: outputs) {
      output.close();
    }
  }

  private void resetOutput() {
      for (SplitOutput output : outputs) {
        output.reset();
      }
  }

  @Override
  public void write(InputSplit inputSplit) throws IOException {
    resetOutput();
    hasInputSplit = true;
    for (SplitOutput output : outputs) {
      output.consume(inputSplit, context);
    }
  }
}
