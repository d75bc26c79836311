/*
 * Emits a 16-byte little-endian index entry per split: the current split data offset, then the
 * number of split infos, each as a long.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SplitIndexOutput extends SplitOutput {
  private static final Log LOG = LogFactory.getLog(SplitIndexOutput.class);

  private ByteBuffer byteBuffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);

  public SplitIndexOutput(OutputStream outputStream) {
    super(outputStream);
  }

  public static String toBytesHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes) {
      // Each byte becomes two uppercase hex digits and a space, so {1, -1} gives "01 FF ".
      sb.append(String.format("%02X ", b));
    }
    return sb.toString();
  }

  @Override
  protected byte[] generate(InputSplit inputSplit, OutputContext context) {
    byteBuffer.clear();
    byteBuffer.putLong(context.getSplitDataOffset());
    byteBuffer.putLong(inputSplit.getSplitInfos().size());
    byteBuffer.flip();
    // The reused buffer's own backing array is returned, so its bytes change at the next call;
    // offset 4 with 2 infos gives 04, seven 00, 02, seven 00.
    byte[] data = byteBuffer.array();
    if (LOG.isDebugEnabled()) {
      LOG.debug(String.format("SplitIndex: %n%s", toBytesHexString(data)));
    }
    return data;
  }
}
