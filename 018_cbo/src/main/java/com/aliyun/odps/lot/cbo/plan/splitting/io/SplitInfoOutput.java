package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;
import com.google.common.collect.Sets;

import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The split data file: one line per split info of each split. The running data offset is advanced
 * by the bytes written, and the index output records it after each split.
 */
public class SplitInfoOutput extends SplitOutput {
  private static final Log LOG = LogFactory.getLog(SplitInfoOutput.class);

  public SplitInfoOutput(OutputStream output, SplitIndexOutput splitIndexOutput) {
    // The index is this output's only dependent, so it is written right after each split's data,
    // once the offset has moved.
    super(output, Sets.newHashSet(new SplitOutput[]{splitIndexOutput}));
  }

  @Override
  protected byte[] generate(InputSplit inputSplit, OutputContext context) {
    String content = StringUtils.join(inputSplit.getSplitInfos(), System.lineSeparator());
    if (LOG.isDebugEnabled()) {
      LOG.debug(content);
    }
    // The trailing separator ends the last info too. The platform default encoding is used, and
    // the offset counts bytes, not characters: infos "a" and "b" on Unix give "a\nb\n", 4 bytes.
    // An empty list still writes one separator.
    byte[] data = (content + System.lineSeparator()).getBytes();
    context.setSplitDataOffset(context.getSplitDataOffset() + data.length);
    return data;
  }
}
