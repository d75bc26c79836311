/*
 * Renders a split as its block URIs joined by line separators plus one trailing separator, and
 * advances the shared split data offset by the byte count; the index output goes to the base class
 * in a one-element set.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.OutputStream;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JdySplitInfoOutput extends SplitOutput {
  private static final Log LOG = LogFactory.getLog(SplitInfoOutput.class);

  public JdySplitInfoOutput(OutputStream output, SplitIndexOutput splitIndexOutput) {
    super(output, Sets.newHashSet(new SplitOutput[]{splitIndexOutput}));
  }

  @Override
  protected byte[] generate(InputSplit inputSplit, OutputContext context) {
    // Because the separator is appended after the join, an empty block array still yields one line
    // separator, so the offset moves even for a split without blocks.
    byte[] data = (StringUtils.join(getSplitInfos(inputSplit), System.lineSeparator()) +
            System.lineSeparator()).getBytes();
    if (LOG.isDebugEnabled()) {
      LOG.debug(StringUtils.join(getSplitInfos(inputSplit), System.lineSeparator()));
    }
    context.setSplitDataOffset(context.getSplitDataOffset() + data.length);
    return data;
  }

    private List<String> getSplitInfos(InputSplit inputSplit) {
      List<String> indexes = Lists.newArrayList();
      for (DataBlock block : inputSplit.getBlocks()) {
          indexes.add(block.getUri());
      }


      return indexes;
    }
}
