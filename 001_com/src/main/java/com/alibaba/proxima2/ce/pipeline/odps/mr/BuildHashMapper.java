/*
 * Spreads input vectors across build partitions in turn, without clustering, and emits the same
 * key and value layout as the cluster-based mapper: partition id plus integer primary key, then
 * vector bytes and string primary key. setup only parses the pipeline context; map does the
 * assignment and the vector conversion.
 */
package com.alibaba.proxima2.ce.pipeline.odps.mr;

import com.alibaba.proxima2.ce.common.PipelineContext;
import com.alibaba.proxima2.ce.utils.PkUtil;
import com.aliyun.odps.data.Record;
import com.aliyun.odps.mapred.MapperBase;
import com.aliyun.odps.mapred.conf.JobConf;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildHashMapper extends MapperBase {
    private static final Logger log = LoggerFactory.getLogger(BuildHashMapper.class);

    AtomicLong counter = new AtomicLong(0);

    Record outKey;
    Record outValue;

    PipelineContext pipelineContext;

    long colNum;

    int dataType;

    int dimension;

    String vectorSeparator;

    PkUtil pkUtil;

    @Override
    public void setup(TaskContext context) throws IOException {
        outKey = context.createMapOutputKeyRecord();
        outValue = context.createMapOutputValueRecord();
        JobConf jobConf = context.getJobConf();

        log.info("BuildMapper pipelineContext:{}", jobConf.get("pipelineContext"));
        pipelineContext = PipelineContext.fromJson(jobConf.get("pipelineContext"));
        pipelineContext.prepareEnv();
        colNum = pipelineContext.getConfig().getColumnNum();
        dataType = pipelineContext.getConfig().getDataType();
        dimension = pipelineContext.getConfig().getDimension();
        vectorSeparator = pipelineContext.getConfig().getVectorSeparator();
    }

    @Override
    public void map(long key, Record record, TaskContext context) throws IOException {
        if (pkUtil == null) {
            pkUtil = new PkUtil(record);
        }

        // round-robin over the columns
        long count = counter.getAndIncrement();
        // The counter is per mapper instance and starts at zero, so with colNum 3 this task's
        // records go to 0, 1, 2, 0, 1 and so on; a colNum of zero makes the remainder throw
        // ArithmeticException.
        long instId = count % colNum;

        outKey.set("instId", instId);
        // int64 keys are used directly; otherwise the precomputed tmp_pk column is read.
        if (pipelineContext.isPkInt64()) {
            outKey.set("tmpPk", pkUtil.getPkAsLong(record));
        } else {
            outKey.set("tmpPk", record.getBigint("tmp_pk"));
        }

        ByteBuffer vector = pipelineContext.convertVector(record.getString("vector"));

        outValue.set("vector", vector.array());

        outValue.set("pk", pkUtil.getPkAsString(record));
        context.write(outKey, outValue);
    }
}
