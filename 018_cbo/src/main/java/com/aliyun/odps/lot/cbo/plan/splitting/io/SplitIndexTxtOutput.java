package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;

import java.io.OutputStream;

/*
 * Each line: the number of split infos written before this InputSplit (start with 0)
 * and the number of split infos in this InputSplit
 */
public class SplitIndexTxtOutput extends SplitOutput {
  /**
   * Running total of split infos written, used as the starting index of the next line.
   */
  private long splitCount = 0;

  public SplitIndexTxtOutput(OutputStream outputStream) {
    super(outputStream);
  }

  @Override
  protected byte[] generate(InputSplit inputSplit, OutputContext context) {
    long nSplitInfo = inputSplit.getSplitInfos().size();
    // Splits of 2 and then 3 infos produce "0:2" and then "2:3".
    byte[] data = String.format("%d:%d%n", splitCount, nSplitInfo).getBytes();
    splitCount += nSplitInfo;
    return data;
  }
}
