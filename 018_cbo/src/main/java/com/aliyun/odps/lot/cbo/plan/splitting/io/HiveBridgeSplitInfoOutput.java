/*
 * Renders a split as its block URIs, one per line, in the platform default charset, and advances
 * the shared split data offset by the byte length; the index output is handed to the base class in
 * a one-element set.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;
import com.google.common.collect.Sets;

import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HiveBridgeSplitInfoOutput extends SplitOutput {
  private static final Log LOG = LogFactory.getLog(HiveBridgeSplitInfoOutput.class);

  public HiveBridgeSplitInfoOutput(OutputStream output, SplitIndexOutput splitIndexOutput) {
    super(output, Sets.newHashSet(new SplitOutput[]{splitIndexOutput}));
  }

  @Override
  protected byte[] generate(InputSplit inputSplit, OutputContext context) {
    StringBuilder splitContent = new StringBuilder();
    for (DataBlock dataBlock : inputSplit.getBlocks()) {
      splitContent.append(dataBlock.getUri()).append(System.lineSeparator());
    }
    byte[] data = splitContent.toString().getBytes();

    if (LOG.isDebugEnabled()) {
      LOG.debug(StringUtils.join(inputSplit.getSplitInfos(), System.lineSeparator()));
    }
    // For example, URIs "a" and "bc" with "\n" separators give 5 bytes, so the offset grows by 5.
    context.setSplitDataOffset(context.getSplitDataOffset() + data.length);
    return data;
  }
}
