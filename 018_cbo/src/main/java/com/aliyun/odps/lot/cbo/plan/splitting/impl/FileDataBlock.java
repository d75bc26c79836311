/*
 * Describes a byte range of a file: it starts at start, and its exclusive end start + length is
 * stored in the parent. It reports an inclusive last offset and prints either the whole-file form
 * or a range form.
 */
package com.aliyun.odps.lot.cbo.plan.splitting.impl;

import com.aliyun.odps.lot.cbo.plan.splitting.DataBlock;
import com.aliyun.odps.lot.cbo.plan.splitting.DataInfo;

public class FileDataBlock extends DataBlock<Long> {

    public FileDataBlock(DataInfo dataInfo,
                         long start, long length) {
        super(start, start + length, length, dataInfo);
    }

    @Override
    public Long getLast() {
        // The parent holds the exclusive end, so subtracting 1 gives the last byte inside the
        // block. For example, start 100 and length 50 store 150 and return 149.
        return super.getLast() - 1;
    }


    //uri:length
    //range:uri:size:start-last
    @Override
    public String toString() {
        StringBuilder writer = new StringBuilder();
        // When size equals length, the short uri:length form is written. Otherwise, with size
        // 1000, start 100 and last 149, the output is "range:<uri>:1000:100-149".
        if (size == length) {
            writer.append(uri);
            writer.append(":");
            writer.append(String.valueOf(length));
        } else {
            writer.append("range:");
            writer.append(uri);
            writer.append(":");
            writer.append(String.valueOf(size));
            writer.append(":");
            writer.append(String.valueOf(start));
            writer.append("-");
            writer.append(String.valueOf(getLast()));
        }
        return writer.toString();
    }
}
