/*
 * Overrides SplitInfoOutput's rendering for memory data: each block URI is written as "memory:"
 * plus the URI on its own line, and the shared split data offset grows by the bytes produced.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.io;

import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.disruptor.InputSplit;

import java.io.OutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MemorySplitInfoOutput extends SplitInfoOutput{
    private static final Log LOG = LogFactory.getLog(MemorySplitInfoOutput.class);

    public MemorySplitInfoOutput(OutputStream output, SplitIndexOutput splitIndexOutput) {
        super(output, splitIndexOutput);
    }

    @Override
    protected byte[] generate(InputSplit inputSplit, OutputContext context) {
        StringBuilder splitContent = new StringBuilder();
        for (DataBlock dataBlock : inputSplit.getBlocks()) {
            // For example, block "f#1" with a "\n" separator becomes "memory:f#1\n", adding 11
            // bytes to the offset.
            splitContent.append("memory:" + dataBlock.getUri()).append(System.lineSeparator());
        }
        // getBytes uses the platform default charset, so the offset counts encoded bytes, not
        // characters.
        byte[] data = splitContent.toString().getBytes();

        if (LOG.isDebugEnabled()) {
            LOG.debug(StringUtils.join(inputSplit.getSplitInfos(), System.lineSeparator()));
        }
        context.setSplitDataOffset(context.getSplitDataOffset() + data.length);
        return data;
    }
}
